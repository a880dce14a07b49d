/*
 * Serves layout, tab, container, component and embed requests as Struts dispatch methods, each
 * reading a JSON object from the request parameter "params". Most methods hand the parsed values
 * to LayoutBean, TabsHandler, WidgetOptions or Layout, write the JSON result straight to the
 * response and return null so Struts renders nothing more. The non-Ember paths of loadLayout and
 * loadContainers, and loadWidget and loadComponent, instead store objects such as "layoutTag",
 * "DATA_MODEL" and "STATUS" as request attributes and return a named forward for a view to render.
 * Exceptions are logged at INFO and swallowed, so a failed request still returns the forward held
 * at that moment, or null.
 */
package com.calvodex.ads.fw.layout;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.layout.customization.TabsHandler;
import com.calvodex.ads.fw.layout.customization.WidgetOptions;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.taglib.LayoutTag;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * As a DispatchAction, the public method run is picked by the value of the request parameter named
 * in the action mapping, so each method below is a separate endpoint sharing the same signature.
 */
public class LayoutAction extends DispatchAction {

    /**
     * Shared by every handler; all caught exceptions end up here rather than in the response.
     */
    static Logger out = Logger.getLogger("ADSLayoutLogger");

    /**
     * A missing userId becomes "0" and a missing layoutGroupName is passed as null to LayoutBean,
     * which decides what those mean.
     */
    public ActionForward getAllLayoutUnderGroup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try{
            JSONObject params = new JSONObject(request.getParameter("params"));
            String userId = params.has("userId")?params.getString("userId"):"0";
            String layoutGroupName = params.has("layoutGroupName")?params.getString("layoutGroupName"):null;

            LayoutBean layoutBean = new LayoutBean();
            response.getWriter().write(layoutBean.getLayoutDetailsBasedOnGroup(userId,layoutGroupName).toString());

        }catch (Exception e){
            out.log(Level.INFO," ",e);
        }
        return null;
    }

    public ActionForward loadLayout ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        // Becomes "layoutflat" only after all steps succeed, since the suffix is the last step;
        // any earlier failure leaves the plain "layout" forward.
        String forward = "layout";
        try
        {
            JSONObject params = new JSONObject(request.getParameter("params"));
            // Ember clients get JSON written directly and a null forward; everyone else falls
            // through to the tag-based view path below.
            if(params.has("isEmber") && params.getBoolean("isEmber")) {
                String userId = params.getString("userId");

                String locale = params.has("locale") ? params.getString("locale") : null;
                String layoutName = params.getString("layoutName");

                // optString with a null default makes parseBoolean return false when the key is
                // absent, so cloning only happens for an explicit "true".
                boolean cloneIfEmpty = Boolean.parseBoolean(params.optString("CLONE_IF_EMPTY", null));
                // The copy runs before the layout is read, so the details written below already
                // include the cloned layout; CLONE_USER_ID must then be present and numeric or the
                // whole request fails.
                if(cloneIfEmpty){
                    Long cloneUserId = Long.parseLong(params.getString("CLONE_USER_ID"));
                    CustomizationHandler.copyLayout(cloneUserId, Long.parseLong(userId));
                }

                // An explicit locale in params wins; otherwise the bundle is chosen from the
                // request itself.
                ADSResourceBundle rb = locale != null ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) : I18N.getInstance().getBundle(request);

                LayoutBean layoutBean = new LayoutBean();
                // Read from the raw request parameter, not from params; an absent parameter parses
                // to false.
                Boolean fillComponentData = Boolean.parseBoolean(request.getParameter("fillComponentData"));
                response.getWriter().write(layoutBean.getLayoutDetails(userId,layoutName,rb,fillComponentData,request).toString());
                return null;
            }

            // A missing or non-numeric userId throws here, so the view is reached without a
            // layoutTag attribute.
            request.setAttribute("USER_ID",Long.parseLong(request.getParameter("userId")));
            String layoutParams = request.getParameter("params");
            // The parameter can arrive with quotes HTML-escaped as "&quot;"; they are restored and
            // the text reparsed, replacing the object parsed above.
            layoutParams = layoutParams.replaceAll("&quot;", "\"");

            params = new JSONObject(layoutParams);
            // Tag id 1 is the default when the caller names none.
            Long layoutTagId = params.has("layoutTagId")?params.getLong("layoutTagId"):1L;
            LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
            layoutTag.setParams(params);
            request.setAttribute("layoutTag",layoutTag);

            if(params.has("layoutType") && params.getString("layoutType").equals("flat")){
                forward+="flat";
            }
        }
        catch ( Exception e)
        {
            out.log(Level.INFO," ",e);
        }
        return mapping.findForward(forward);
    }

    /**
     * Same two-path shape as loadLayout, but for the containers of one tab; the view forward is
     * "lhsContainers" or "lhsContainersflat".
     */
    public ActionForward loadContainers ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        String forward = "lhsContainers";
        try
        {
            JSONObject params = new JSONObject(request.getParameter("params"));
            if(params.has("isEmber") && params.getBoolean("isEmber")){

                String locale = params.has("locale") ? params.getString("locale") : null;
                ADSResourceBundle rb = locale != null ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) : I18N.getInstance().getBundle(request);

                LayoutBean layout = new LayoutBean();
                Long tabId = params.getLong("tabId");
                // optLong yields 0 for an absent LAYOUT_ID, and 0 skips the membership check; e.g.
                // tabId 5 with LAYOUT_ID 3 not containing it returns
                // {"INVALID_TAB":true,"DEFAULT_TAB_ID":...} instead of container data.
                Long layoutId = params.optLong("LAYOUT_ID");
                if(layoutId != 0 && !TabsHandler.isTabInLayout(tabId, layoutId)) {
                    response.getWriter().write(new JSONObject()
                            .put("INVALID_TAB", true)
                            .put("DEFAULT_TAB_ID", TabsHandler.getDefaultTabId(layoutId))
                            .toString());
                    return null;
                }
                response.getWriter().write(layout.getTabContainerDetails(tabId, rb, false, request).toString()); //filldata false
                return null;
            }

            String containerParams = request.getParameter("params");
            containerParams = containerParams.replaceAll("&quot;","\"");

            params = new JSONObject(containerParams);
            // The tabId request parameter overrides any tabId inside params and is also exposed
            // separately as the TAB_ID attribute.
            params.put("tabId",Long.parseLong(request.getParameter("tabId")));
            Long layoutTagId = params.has("layoutTagId")?params.getLong("layoutTagId"):1L;
            LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
            layoutTag.setParams(params);
            request.setAttribute("layoutTag",layoutTag);
            request.setAttribute("TAB_ID",Long.parseLong(request.getParameter("tabId")));
            if(params.has("layoutType") && params.getString("layoutType").equals("flat")){
                forward += "flat";
            }
        }
        catch ( Exception e)
        {
            out.log(Level.INFO," ",e);
        }
        return mapping.findForward(forward);
    }

    /**
     * Always answers with JSON; tabId is required in params, and without it the exception is
     * logged and nothing is written.
     */
    public ActionForward loadHeaderContainers ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){

        try{
            JSONObject params = new JSONObject(request.getParameter("params"));

            String locale = params.has("locale") ? params.getString("locale") : null;
            ADSResourceBundle rb = locale != null ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) : I18N.getInstance().getBundle(request);

            LayoutBean layout = new LayoutBean();
            Long tabId = params.getLong("tabId");
            response.getWriter().write(layout.getTabHeaderContainerDetails(tabId,rb).toString());
        }catch (Exception e){
            out.log(Level.INFO," ",e);
        }
        return null;
    }

    /**
     * Delegates to the static loadComponent; a null forward there means the response body was
     * already written, so no view is chosen.
     */
    public ActionForward loadComponent ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        String forward = "unavailable";
        String componentParams = null;
        try
        {
            componentParams = request.getParameter("params");
            componentParams = componentParams.replaceAll("&quot;","\"");
            JSONObject params = new JSONObject(componentParams);
            forward = loadComponent(params,request,response);
            if(forward == null) return null;
            // Logged only on the view path, after the helper has returned a forward.
            out.log(Level.FINE,"Component Params are "+componentParams);
        }
        catch ( Exception e)
        {
            out.log(Level.INFO,"Exception in Load Component ",e);
        }
        return mapping.findForward(forward);
    }

    public ActionForward loadWidget ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        String forward = "newWidget";
        String componentParams = null;
        try
        {
            componentParams = request.getParameter("params");
            componentParams = componentParams.replaceAll("&quot;","\"");
            JSONObject params = new JSONObject(componentParams);
            // Unlike the other handlers, the default tag id here is -1 when layoutTagId is absent.
            Long layoutTagId = params.has("layoutTagId")?params.getLong("layoutTagId"):-1L;
            LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
            layoutTag.setParams(params);
            request.setAttribute("layoutTag",layoutTag);
        }
        catch ( Exception e)
        {
            out.log(Level.INFO," ",e);
        }
        return mapping.findForward(forward);
    }

    /**
     * Looks up the component bound to containerId, builds its data model through the class named
     * in DATA_PROVIDER_CLASS, and optionally turns that into a component model through
     * GENERATOR_CLASS. It returns the view name to forward to, or null after writing JSON itself;
     * STATUS carries a message key when no component or data is available.
     */
    public static String loadComponent(JSONObject params,HttpServletRequest request,HttpServletResponse response)
    {
        String forward = "unavailable";
        String status = null;
        try
        {
            // containerId is read as a string and parsed, so a non-numeric value ends in the outer
            // catch with "unavailable".
            Long conId = Long.parseLong(params.getString("containerId"));
            Long layoutTagId = params.has("layoutTagId")?params.getLong("layoutTagId"):1L;

            LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
            layoutTag.setParams(params);
            request.setAttribute("layoutTag",layoutTag);
            LayoutBean layoutBean = new LayoutBean();
            JSONObject containerComponent = layoutBean.getContainerComponent(conId);

            // An empty object means no component is configured for the container, which yields the
            // no_comp_avail status.
            if(containerComponent.length() != 0)
            {
                String dataProvider = containerComponent.getString("DATA_PROVIDER_CLASS");
                // These ids are copied into params before the provider runs, so getDataModel sees
                // the component, COMP_ID and module; MODULE_ID is mandatory and its absence aborts
                // the lookup.
                if(containerComponent.has("COMPONENT_ID")){
                    params.put("componentId",containerComponent.getLong("COMPONENT_ID"));
                }
                params.put("COMP_ID",containerComponent.get("COMP_ID"));
                params.put("MODULE_ID",containerComponent.getLong("MODULE_ID"));
                // Both provider and generator classes are created reflectively through
                // newInstance, so each needs a public no-argument constructor.
                Class classToInvoke = Class.forName(dataProvider);
                ComponentDataProvider componentDataProvider = (ComponentDataProvider)classToInvoke.newInstance();

                JSONObject dataModel = componentDataProvider.getDataModel(request,params);
                // Checked only after getDataModel, so the provider's answer can depend on that
                // call.
                if(componentDataProvider.isDataAvailable())
                {
                    // Without a NAME the forward stays "unavailable" even though data exists.
                    if(containerComponent.has("NAME")){
                        forward = containerComponent.getString("NAME");
                    }

                    if(containerComponent.has("GENERATOR_CLASS")){
                        // A failing generator only downgrades this request to "unavailable" with
                        // the no_comp_avail status; DATA_MODEL is still set below.
                        try{
                            String generator = containerComponent.getString("GENERATOR_CLASS");
                            classToInvoke = Class.forName(generator);

                            ADSResourceBundle rb = params.has("locale") ? I18N.getInstance().getBundle(I18NUtil.getLocale(params.getString("locale"))) : I18N.getInstance().getBundle(request);

                            ComponentGenerator componentGenerator = (ComponentGenerator)classToInvoke.newInstance();

                            JSONObject componentModel = componentGenerator.generate(dataModel,rb);

                            // The match ignores case, so "json" or "JSON" both send the generated
                            // model directly and skip the view.
                            if(componentModel.has("responseType") && componentModel.getString("responseType").equalsIgnoreCase("JSON")){
                                response.getWriter().write(componentModel.toString());
                                return null;
                            }

                            request.setAttribute("COMPONENT_MODEL",componentModel);
                            out.log(Level.INFO,"COMPONENT_MODEL "+componentModel);
                        }catch (Exception e){
                            forward = "unavailable";
                            out.log(Level.INFO,"Error in Generating the Component!");
                            status = "ads.home.layout.container.component_no_comp_avail";
                        }
                    }
                    request.setAttribute("DATA_MODEL",dataModel);
                }else{
                    // Even without usable data the provider may ask for a direct JSON reply;
                    // otherwise the no_rep_avail status is shown.
                    if(dataModel.has("responseType") && dataModel.getString("responseType").equalsIgnoreCase("JSON")){
                        response.getWriter().write(dataModel.toString());
                        return null;
                    }
                    status = "ads.home.layout.container.component_no_rep_avail";
                }
            }
            else
            {
                status = "ads.home.layout.container.component_no_comp_avail";
            }
            // STATUS is only set when one of the failure branches chose a key.
            if(status != null){
                request.setAttribute("STATUS",status);
            }
            // Only the "unavailable" and "quicklinks" views have flat variants; e.g. "quicklinks"
            // with layoutType "flat" becomes "quicklinksflat", while any other component name is
            // kept unchanged.
            if(((forward.equalsIgnoreCase("unavailable") ) || ( forward.equalsIgnoreCase("quicklinks"))) && (params.has("layoutType") && params.getString("layoutType").equals("flat"))){
                forward += "flat";
            }
        }
        catch ( Exception e)
        {
            out.log(Level.INFO," ",e);
        }
        // After an exception this returns whatever forward was set before it, normally
        // "unavailable".
        return forward;
    }
    
    /**
     * Lists widgets not yet placed, as decided by WidgetOptions from params, localised with the
     * same locale rule as the other handlers.
     */
    public ActionForward getUnusedWidgetDetails ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
    	try {
    		JSONObject params = new JSONObject(request.getParameter("params"));

    		String locale = params.has("locale") ? params.getString("locale") : null;
			ADSResourceBundle rb = locale != null ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) : I18N.getInstance().getBundle(request);

			JSONObject widgetsList =  WidgetOptions.getUnusedWidgetDetails(params, rb);
			CommonUtil.setResponseText(response, widgetsList.toString());
    		
    	}catch (Exception e){
            out.log(Level.INFO," ",e);
        }
    	return null;
    }
    
    public ActionForward updateEmbedWidgetDetails ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        
        try
        {
            new Layout();
            JSONObject params = new JSONObject(request.getParameter("params"));
            // The outcome of the update is written as JSON through CommonUtil rather than via a
            // forward.
            JSONObject result = Layout.updateEmbedWidgetDetails(params);
            CommonUtil.setResponseText(response, result.toString());
        }
        catch (Exception e)
        {
            out.log(Level.INFO," ",e);
        }
        return null;
    }
    
    public ActionForward getEmbedWidgetDetails ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        
        try
        {
            new Layout();
            // UNIQUE_ID comes from a plain request parameter, not from params; if it is absent the
            // call fails, the error is logged and nothing is written.
            Long uniqId = Long.parseLong(request.getParameter("UNIQUE_ID").toString());
            JSONObject result = Layout.getEmbedWidgetDetails(uniqId);
            CommonUtil.setResponseText(response, result.toString());
        }
        catch (Exception e)
        {
            out.log(Level.INFO," ",e);
        }
        return null;
    }

    public ActionForward updateEmbedDashboardDetails ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            new Layout();
            JSONObject params = new JSONObject(request.getParameter("params"));
            JSONObject result = Layout.updateEmbedDashboardDetails(params);
            // Kept in its own try so a failure while checking the proxy still lets the update
            // result be written.
            try{
                if(ReverseProxyHandler.isRequestFromReverseProxy(request)) {
                    // CONTEXT is added only for proxied requests that carry a ProductContext
                    // header; otherwise the result goes out as returned by Layout.
                    if (request.getHeader("ProductContext") != null) {
                        result.put("CONTEXT", request.getHeader("ProductContext"));
                    }
                }
            } catch (Exception e) {
                out.log(Level.INFO, " Error in getting reverse Proxy Url", e);
            }
            CommonUtil.setResponseText(response, result.toString());
        }
        catch (Exception e)
        {
            out.log(Level.INFO," ",e);
        }
        return null;
    }

    /**
     * Mirrors getEmbedWidgetDetails for dashboards: UNIQUE_ID is read from the request parameter
     * and the stored details are written back as JSON.
     */
    public ActionForward getEmbedDashboardDetails ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            new Layout();
            Long uniqId = Long.parseLong(request.getParameter("UNIQUE_ID").toString());
            JSONObject result = Layout.getEmbedDashboardDetails(uniqId);
            CommonUtil.setResponseText(response, result.toString());
        }
        catch (Exception e)
        {
            out.log(Level.INFO," ",e);
        }
        return null;
    }

}
