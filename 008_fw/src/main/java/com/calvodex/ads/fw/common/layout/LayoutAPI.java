/*
 * Serves layout and dashboard requests from a servlet layer. Each public handler reads a JSON
 * "params" request parameter and gathers layout, tab, container, widget or embed data through
 * LayoutBean, Layout, TabsHandler and WidgetOptions. It then either writes JSON straight to the
 * response and returns null, or stores request attributes and returns a forward name such as
 * "layout", "lhsContainers" or a component name. A layout adapter, loaded once in the static
 * initializer, gets pre- and post-processing hooks around layout, container and component loading.
 * Chart export transcodes posted SVG into a JPEG file, optionally frames it with a title, streams
 * it back as an attachment and deletes it.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.layout.customization.WidgetOptions;
import com.calvodex.ads.fw.common.taglib.LayoutTag;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.json.JSONObject;

/**
 * Shared singleton with no instance fields, so one object serves all requests; the handlers differ
 * only in what they read from the request and where they send the result.
 */
public class LayoutAPI
{
    private static Logger out = Logger.getLogger("ADSLayoutLogger");
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile LayoutAPI instance = null;
    
    /**
     * Adapter resolved once from the ObjectFactory key LAYOUT_ADAPTER_IMPL_CLASS; layout,
     * container and component loading call its hooks.
     */
    private static final LayoutAdapter LAYOUT_ADAPTER_IMPL;
    
    static
    {
        LayoutAdapter customLayoutAdapter = null;
        try
        {
            customLayoutAdapter = (LayoutAdapter) ObjectFactory.getInstance().getImpl("LAYOUT_ADAPTER_IMPL_CLASS");
        }
        catch(Exception e)
        {
            out.log(Level.INFO,"Exception in creating layout adapter instance ",e.getStackTrace());
        }
        finally
        {
            // Assigned in finally so the final field is set exactly once whether or not the lookup
            // throws.
            LAYOUT_ADAPTER_IMPL = customLayoutAdapter;
        }
    }

    /**
     * The first check avoids locking once the instance exists; the second check inside the lock
     * stops two racing threads from each creating one.
     */
    public static LayoutAPI getInstance()
    {
        if (instance == null)
        {
            synchronized (LayoutAPI.class)
            {
                if (instance == null)
                {
                    instance = new LayoutAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Resolves an embed access token to the dashboard's unique id, refresh interval and locale,
     * and exposes them as request attributes. Returns "success" only when the token is present and
     * Layout returns a non-empty result; otherwise, including on any exception, it returns
     * "failure".
     */
    public String getEmbedDashboard(HttpServletRequest request, HttpServletResponse response)
    {
        String forward = "failure";
        
        
        try
        {
        	new Layout();
			String accessToken = request.getParameter("accessToken");
			if(accessToken!=null)
			{
				JSONObject result=Layout.getEmbedDashboard(accessToken);	
				if(!result.isEmpty())
				{
					request.setAttribute("id",result.getLong("UNIQUE_ID"));
					request.setAttribute("refresh",result.getLong("REFRESH_INTERVAL"));
					// LOCALE is optional and a missing value leaves the attribute null, whereas
					// the two getLong calls above throw on a missing key, so forward stays
					// "failure".
					request.setAttribute("locale", result.optString("LOCALE",null));
					forward = "success";
				}
			}
        }
        catch (Exception e)
        {
            out.log(Level.INFO," ", e);
        }
        return forward;
    }

    /**
     * Same flow as getEmbedDashboard, but the token is resolved through Layout.getEmbedWidget.
     */
    public String getEmbedWidget(HttpServletRequest request, HttpServletResponse response)
    {
        String forward = "failure";
        
        
        try
        {
        	new Layout();
			String accessToken = request.getParameter("accessToken");
			if(accessToken!=null)
			{
				JSONObject result=Layout.getEmbedWidget(accessToken);	
				if(!result.isEmpty())
				{
					request.setAttribute("id",result.getLong("UNIQUE_ID"));
					request.setAttribute("refresh",result.getLong("REFRESH_INTERVAL"));
					request.setAttribute("locale", result.optString("LOCALE",null));
					forward = "success";
				}
			}
        }
        catch (Exception e)
        {
            out.log(Level.INFO," ", e);
        }
        return forward;
    }

    /**
     * Writes the layouts of the named group for a user as JSON. userId defaults to "0" and
     * layoutGroupName to null when absent. Both paths return null, so no forward follows; on an
     * exception nothing is written to the response.
     */
    public String getAllLayoutUnderGroup(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
        	JSONObject params = new JSONObject(request.getParameter("params"));
    		String userId = params.optString("userId", "0");
    		String layoutGroupName = params.optString("layoutGroupName", null);
 
            
            LayoutBean layoutBean = new LayoutBean();
            CommonUtil.setResponseJSON(response, layoutBean.getLayoutDetailsBasedOnGroup(userId,layoutGroupName).toString());
        }
        catch (Exception e)
        {
            out.log(Level.INFO," ", e);
        }
        return null;
    }

    /**
     * Has two modes, chosen by params.isEmber. The JSON mode builds layout details, writes them
     * directly and returns null. The other mode prepares a LayoutTag for a view and returns
     * "layout" or "layoutflat". The pre-processing hook sees params before either branch, and on
     * an exception the method still returns "layout".
     */
    public String loadLayout(HttpServletRequest request, HttpServletResponse response)
    {
        String forward = "layout";
        try
        {
            JSONObject params = new JSONObject(request.getParameter("params"));
            LAYOUT_ADAPTER_IMPL.preProcessLayout(params);
    		// The post hook holds this params object itself, so later edits such as
    		// layoutDomainName reach it. In the second branch params is reassigned, so the hook
    		// keeps the first parsed object, not the one given to the LayoutTag.
    		JSONObject postProcessLayoutParams = new JSONObject();
    		postProcessLayoutParams.put("params", params);
            if (params.has("isEmber") && params.getBoolean("isEmber"))
			{
				String userId = params.optString("userId", null);
				String locale = params.optString("locale", null);
	            String layoutName = params.optString("layoutName", null);
	            
	            // With org.json, putting null removes the key, so a missing attribute leaves no
	            // layoutDomainName entry.
	            params.put("layoutDomainName", request.getAttribute("layoutDomainName") == null ? null : String.valueOf(request.getAttribute("layoutDomainName")));
				// Parsed from a string, so only "true" (any case) enables cloning. The layout of
				// CLONE_USER_ID is copied to this user before details are read, and parseLong
				// throws if either id is missing or non-numeric.
				boolean cloneIfEmpty=Boolean.parseBoolean(params.optString("CLONE_IF_EMPTY",null));
				if(cloneIfEmpty)
				{
					Long cloneUserId=Long.parseLong(params.optString("CLONE_USER_ID",null)); 
					CustomizationHandler.copyLayout(cloneUserId, Long.parseLong(userId));
				}
	    
	            // An explicit locale in params takes precedence over the request's own locale.
	            ADSResourceBundle rb = locale != null ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) : I18N.getInstance().getBundle(request);
				LayoutBean layoutBean = new LayoutBean();
				// Read from a separate request parameter, not from params; when absent it is
				// false.
				Boolean fillComponentData = Boolean.parseBoolean(request.getParameter("fillComponentData"));
				JSONObject layoutDetails = layoutBean.getLayoutDetails(userId, layoutName, rb, fillComponentData, request);
				// Unless isDashboardRequest says so, the TABS entry is dropped and LHSDATA is
				// blanked to an empty string.
				if(!this.isDashboardRequest(params)) {
				    layoutDetails.remove("TABS");
					layoutDetails.put("LHSDATA", new String());
				}
				// Missing attributes default to false; for PARENT_APP_NAME this yields a boolean
				// false instead of a name.
				layoutDetails.put("IS_FW_DASHBOARD", request.getAttribute("isFwDashboardRequest") == null ? false : request.getAttribute("isFwDashboardRequest"));
				layoutDetails.put("PARENT_APP_NAME", request.getAttribute("parentAppName") == null ? false : request.getAttribute("parentAppName"));
				// The hook receives a copy made by a JSON round trip, so any change it makes does
				// not reach the response written next.
				postProcessLayoutParams.put("layoutDetails", new JSONObject(layoutDetails.toString()));
				LAYOUT_ADAPTER_IMPL.postProcessLayout(postProcessLayoutParams);
				CommonUtil.setResponseJSON(response, layoutDetails.toString());
				return null;
			}
			else
			{
				// userId comes from its own request parameter here. If it does not parse as a
				// long, the exception is logged and "layout" is returned.
				request.setAttribute("USER_ID",Long.parseLong(request.getParameter("userId")));
				String layoutParams = request.getParameter("params");
				// params arrive HTML-escaped in this mode, so &quot; is turned back into double
				// quotes before parsing again.
				layoutParams = layoutParams.replaceAll("&quot;", "\"");
				params = new JSONObject(layoutParams);
				// Uses layout tag 1 when params name none.
				Long layoutTagId = params.has("layoutTagId") ? params.getLong("layoutTagId") : 1l;
				LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
				layoutTag.setParams(params);
				request.setAttribute("layoutTag", layoutTag);
				// layoutType "flat" selects the flat view, e.g. "layout" becomes "layoutflat".
				if(params.has("layoutType") && params.optString("layoutType").equals("flat"))
				{
					forward += "flat";
				}
				LAYOUT_ADAPTER_IMPL.postProcessLayout(postProcessLayoutParams);
			}
        }
        catch (Exception e)
        {
            out.log(Level.INFO," ", e);
        }
        return forward;
    }

    /**
     * Returns a tab's containers. In JSON mode it first checks that the tab belongs to the given
     * layout. If it does not, it answers with INVALID_TAB and the layout's lowest-priority tab id;
     * if it does, it writes the container details. In view mode it sets the LayoutTag and TAB_ID
     * and returns "lhsContainers" or "lhsContainersflat".
     */
    public String loadContainers(HttpServletRequest request, HttpServletResponse response)
    {
        String forward = "lhsContainers";
        try
        {
            JSONObject params = new JSONObject(request.getParameter("params"));
            LAYOUT_ADAPTER_IMPL.preProcessContainers(params);
    		JSONObject postProcessContainerParams = new JSONObject();
    		postProcessContainerParams.put("params", params);
            if (params.has("isEmber") && params.getBoolean("isEmber"))
			{
				String locale = params.optString("locale", null);

				ADSResourceBundle rb = locale != null ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) : I18N.getInstance().getBundle(request);
				LayoutBean layout = new LayoutBean();
				// getLong throws when tabId is missing, so the handler logs the error and returns
				// "lhsContainers" without writing JSON.
				Long tabId = params.getLong("tabId");
				// optLong yields 0 when LAYOUT_ID is missing, which skips the membership check;
				// e.g. params {tabId:5} goes straight to the container details.
				Long layoutId = params.optLong("LAYOUT_ID");
				if(layoutId != 0l && !TabsHandler.isTabInLayout(tabId, layoutId))
				{
					JSONObject responseObject = new JSONObject().put("INVALID_TAB", true).put("DEFAULT_TAB_ID", TabsHandler.getTabIdWithLowestPriority(layoutId));
					// As in loadLayout, the hook gets a round-trip copy, so it cannot alter the
					// JSON written to the client.
					postProcessContainerParams.put("RESPONSE_OBJECT", new JSONObject(responseObject.toString()));
					LAYOUT_ADAPTER_IMPL.postProcessContainers(postProcessContainerParams);
					CommonUtil.setResponseJSON(response, responseObject.toString());
					return null;
				}
				JSONObject tabContainerDetails = layout.getTabContainerDetails(tabId, rb, false, request);
                postProcessContainerParams.put("RESPONSE_OBJECT", new JSONObject(tabContainerDetails.toString()));
				LAYOUT_ADAPTER_IMPL.postProcessContainers(postProcessContainerParams);
				CommonUtil.setResponseJSON(response, tabContainerDetails.toString());
				return null;
			}
			else
			{
				String containerParams = request.getParameter("params");
				containerParams = containerParams.replaceAll("&quot;", "\"");
				params = new JSONObject(containerParams);
				// The tabId request parameter overwrites any tabId inside params, and it is also
				// used for TAB_ID below.
				params.put("tabId", Long.parseLong(request.getParameter("tabId")));
				Long layoutTagId = params.has("layoutTagId") ? params.getLong("layoutTagId") : 1l;
				LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
				layoutTag.setParams(params);
				request.setAttribute("layoutTag", layoutTag);
				request.setAttribute("TAB_ID", Long.parseLong(request.getParameter("tabId")));
				if(params.has("layoutType") && params.optString("layoutType").equals("flat"))
				{
					forward += "flat";
				}
				// The hook still holds the first parsed params, not the reparsed object.
				LAYOUT_ADAPTER_IMPL.postProcessContainers(postProcessContainerParams);
			}
        }
        catch (Exception e)
        {
            out.log(Level.INFO," ", e);
        }
        return forward;
    }
    
    /**
     * Writes the header containers of the tab in params as JSON. A missing tabId throws, so
     * nothing is written. Both paths return null.
     */
    public String loadHeaderContainers(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            JSONObject params = new JSONObject(request.getParameter("params"));
            String locale = params.optString("locale", null);

			ADSResourceBundle rb = locale != null ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) : I18N.getInstance().getBundle(request);
			LayoutBean layout = new LayoutBean();
			Long tabId = params.getLong("tabId");
            CommonUtil.setResponseJSON(response, layout.getTabHeaderContainerDetails(tabId, rb).toString());
         }
        catch (Exception e)
        {
            out.log(Level.INFO," ", e);
        }
        return null;
    }

    /**
     * Unescapes and parses params, runs the component pre-processing hook, then delegates to the
     * static loadComponent.
     */
    public String loadComponent(HttpServletRequest request, HttpServletResponse response)
    {
        String forward = "unavailable";
        try
        {
            String componentParams = request.getParameter("params");
            componentParams = componentParams.replaceAll("&quot;", "\"");
            JSONObject params = new JSONObject(componentParams);
            LAYOUT_ADAPTER_IMPL.preProcessComponent(params);
            forward = loadComponent(params,request,response);
            // A null forward means the JSON response was already written, so null is passed on and
            // no view is forwarded.
            if(forward==null)
            {
            	return null;
            }
            out.log(Level.FINE,"Component Params are "+componentParams);
        }
        catch (Exception e)
        {
			out.log(Level.INFO,"Exception in Load Component ", e);
        }
        return forward;
    }

    /**
     * Prepares a LayoutTag for the new-widget view. Unlike the other handlers, the default tag id
     * here is -1. The method returns "newWidget" even if parsing fails.
     */
    public String loadWidget(HttpServletRequest request, HttpServletResponse response)
    {
        String forward = "newWidget";
        try
        {
            String componentParams = request.getParameter("params");
            componentParams = componentParams.replaceAll("&quot;", "\"");
            JSONObject params = new JSONObject(componentParams);
            Long layoutTagId = params.has("layoutTagId") ? params.getLong("layoutTagId") : -1L;
		    LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
		    layoutTag.setParams(params);
		    request.setAttribute("layoutTag", layoutTag);
        }
        catch (Exception e)
        {
            out.log(Level.INFO," ", e);
        }
        return forward;
    }

    /**
     * Writes, as JSON, the widget list computed by WidgetOptions from params, with labels taken
     * from the chosen resource bundle.
     */
    public String getUnusedWidgetDetails(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
			JSONObject params = new JSONObject(request.getParameter("params"));
            String locale = params.optString("locale", null);
            ADSResourceBundle rb = locale != null ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) : I18N.getInstance().getBundle(request);
            JSONObject widgetsList = WidgetOptions.getUnusedWidgetDetails(params, rb);
            CommonUtil.setResponseJSON(response, widgetsList.toString());
        }
        catch (Exception e)
        {
            out.log(Level.INFO," ", e);
        }
        return null;
    }
    
    /**
     * Saves embed widget settings and writes Layout's result as JSON. When the request came
     * through a reverse proxy and carries a ProductContext header, that header is added as
     * CONTEXT.
     */
    public String updateEmbedWidgetDetails(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
        	new Layout();
        	JSONObject params = new JSONObject(request.getParameter("params"));
        	JSONObject result=Layout.updateEmbedWidgetDetails(params);
        	// Has its own catch, so a failure in the proxy check is logged and the result is still
        	// written.
        	try
			{
				if(CommonUtil.isRequestFromReverseProxy(request) && request.getHeader("ProductContext") != null)
				{
					result.put("CONTEXT", request.getHeader("ProductContext"));
				}
			}
			catch(Exception e)
			{
				out.log(Level.INFO," Error in getting reverse Proxy Url",e);
			}
        	CommonUtil.setResponseJSON(response, result.toString());
        }
        catch (Exception e)
        {
            out.log(Level.INFO," ", e);
        }
        return null;
    }
    
    /**
     * UNIQUE_ID must be present and numeric; otherwise the parse throws and nothing is written.
     */
    public String getEmbedWidgetDetails(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
        	new Layout();
            Long uniqId = Long.parseLong(request.getParameter("UNIQUE_ID").toString());
            JSONObject result=Layout.getEmbedWidgetDetails(uniqId);
            CommonUtil.setResponseJSON(response, result.toString());
        }
        catch (Exception e)
        {
            out.log(Level.INFO," ", e);
        }
        return null;
    }
    
  
    /**
     * Same flow as updateEmbedWidgetDetails, but saves embed dashboard settings.
     */
    public String updateEmbedDashboardDetails(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
        	new Layout();
        	JSONObject params = new JSONObject(request.getParameter("params"));
        	JSONObject result=Layout.updateEmbedDashboardDetails(params);
        	try
			{
				if(CommonUtil.isRequestFromReverseProxy(request) && request.getHeader("ProductContext") != null)
				{
					result.put("CONTEXT", request.getHeader("ProductContext"));
				}
			}
			catch(Exception e)
			{
				out.log(Level.INFO," Error in getting reverse Proxy Url",e);
			}
        	CommonUtil.setResponseJSON(response, result.toString());
        }
        catch (Exception e)
        {
            out.log(Level.INFO," ", e);
        }
        return null;
    }
    
    /**
     * Same as getEmbedWidgetDetails but for dashboards; UNIQUE_ID must be present and numeric.
     */
    public String getEmbedDashboardDetails(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
        	new Layout();
            Long uniqId = Long.parseLong(request.getParameter("UNIQUE_ID").toString());
            JSONObject result=Layout.getEmbedDashboardDetails(uniqId);
            CommonUtil.setResponseJSON(response, result.toString());
        }
        catch (Exception e)
        {
            out.log(Level.INFO," ", e);
        }
        return null;
    }
    
    /**
     * Finds the component bound to containerId and builds its model. The container row names a
     * data provider that is created by reflection. If the provider reports data, forward becomes
     * the component NAME, and an optional generator turns the data into a component model. Returns
     * null when a JSON response has been written, otherwise a forward name; failures leave
     * "unavailable".
     */
    public static String loadComponent(JSONObject params, HttpServletRequest request, HttpServletResponse response)
    {
    	String forward = "unavailable";
        String status = null;
    	try
    	{
    		// Read through toString, so containerId may be either a number or a numeric string.
    		Long conId = Long.parseLong(params.get("containerId").toString());
    		Long layoutTagId = params.has("layoutTagId") ? params.getLong("layoutTagId") : 1l;
		    LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
		    layoutTag.setParams(params);
		    request.setAttribute("layoutTag", layoutTag);
	        LayoutBean layoutBean = new LayoutBean();
	        JSONObject containerComponent = layoutBean.getContainerComponent(conId);
	        // An empty row means no component is assigned; STATUS then carries the no-component
	        // message key.
	        if(containerComponent.length() != 0)
	        {
	            String dataProvider = containerComponent.optString("DATA_PROVIDER_CLASS", null);
	            try
	            {
	            	// COMPONENT_ID is optional; an error while reading it is logged at FINER and
	            	// loading continues.
	            	if(containerComponent.has("COMPONENT_ID"))
	            	{
	            		params.put("componentId",containerComponent.getLong("COMPONENT_ID"));
	            	}
	            	
	            }
	            catch(Exception e)
	            {
					out.log(Level.FINER,"Ignored Exception",e);
	            }
	            params.put("COMP_ID", containerComponent.get("COMP_ID"));
	            // MODULE_ID is required: getLong throws when it is missing, and forward stays
	            // "unavailable".
	            params.put("MODULE_ID", containerComponent.getLong("MODULE_ID"));
	            Class<?> classToInvoke = Class.forName(dataProvider);
	            // The provider class must have an accessible no-argument constructor, because
	            // newInstance requires one.
	            ComponentDataProvider componentDataProvider =  (ComponentDataProvider) classToInvoke.newInstance();
	            JSONObject dataModel = componentDataProvider.getDataModel(request, params);
				// Checked after getDataModel, so the provider settles availability while building
				// the model.
				if(componentDataProvider.isDataAvailable())
	            {
					if(containerComponent.has("NAME"))
					{
						forward = containerComponent.optString("NAME", null);
					}
					
					// The generator runs only when the row names one and the data model does not
					// set SKIP_COMPONENT_GENERATOR. It is fed RAW_DATA instead of the whole model
					// when USE_RAW_DATA is true.
					if(containerComponent.has("GENERATOR_CLASS") && !dataModel.optBoolean("SKIP_COMPONENT_GENERATOR"))
	                {
	                    try
	                    {
	    	                String generator = containerComponent.optString("GENERATOR_CLASS", null);
	    	                classToInvoke = Class.forName(generator);
		    				ADSResourceBundle rb = params.has("locale") ? I18N.getInstance().getBundle(I18NUtil.getLocale(params.optString("locale", null))) : I18N.getInstance().getBundle(request);
	    	                ComponentGenerator componentGenerator =  (ComponentGenerator) classToInvoke.newInstance();
	    	                JSONObject componentModel = componentGenerator.generate(dataModel.optBoolean("USE_RAW_DATA") ? dataModel.getJSONObject("RAW_DATA") : dataModel, rb);
	    	                JSONObject postProcessComponentParams = new JSONObject();
	    	                		postProcessComponentParams.put("params", params);
	    	                		postProcessComponentParams.put("componentModel", new JSONObject(componentModel.toString()));
	    	                // The hook receives params itself plus a copy of the component model,
	    	                // so it cannot change what is written or stored below.
	    	                LAYOUT_ADAPTER_IMPL.postProcessComponent(postProcessComponentParams);
	    	                // A responseType of JSON (any case) writes the model directly and
	    	                // returns null, so no view is forwarded.
	    	                if(componentModel.has("responseType") && componentModel.optString("responseType").equalsIgnoreCase("JSON"))
	    	                {
	    	                	CommonUtil.setResponseText(response, "application/json", componentModel.toString());
	    	                	return null;
	    	                }
	                    	// Otherwise the view reads the model from the COMPONENT_MODEL request
	                    	// attribute.
	                    	request.setAttribute("COMPONENT_MODEL",componentModel);
	    	                out.log(Level.INFO,"COMPONENT_MODEL "+componentModel);
	                    }
	                    catch(Exception e)
	                    {
							// Any generator failure resets forward to "unavailable" with the
							// no-component status; DATA_MODEL is still set below.
							forward = "unavailable";
							out.log(Level.INFO,"Error in Generating the Component!");
	                    	status = "ads.home.layout.container.component_no_comp_avail";
	                    }
					}
					request.setAttribute("DATA_MODEL",dataModel);
	            }
				else
				{
					// When no data is available, the hook sees a copy of the data model. A JSON
					// responseType writes the data model itself; otherwise STATUS reports that no
					// report is available and forward stays "unavailable".
					JSONObject postProcessComponentParams = new JSONObject();
					postProcessComponentParams.put("params", params);
					postProcessComponentParams.put("dataModel", new JSONObject(dataModel.toString()));
	                LAYOUT_ADAPTER_IMPL.postProcessComponent(postProcessComponentParams);
		            if(dataModel.has("responseType") && dataModel.optString("responseType").equalsIgnoreCase("JSON"))
		            {
		            	CommonUtil.setResponseJSON(response, dataModel.toString());
		            	return null;
		            }
		            status = "ads.home.layout.container.component_no_rep_avail";
				}
	            
	        }
	        else
	        {
	            status = "ads.home.layout.container.component_no_comp_avail";
	        }
	        if(status != null)
	        {
				request.setAttribute("STATUS", status);
	        }
			
			// Only the fallback views "unavailable" and "quicklinks" get flat variants, e.g.
			// layoutType flat turns "unavailable" into "unavailableflat".
			if((forward.equalsIgnoreCase("unavailable")) || forward.equalsIgnoreCase("quicklinks"))
			{
				if(params.has("layoutType") && params.optString("layoutType").equals("flat"))
				{
					forward += "flat";
				}
			}
    	}
    	catch(Exception e)
    	{
			out.log(Level.INFO," ", e);
    	}
    	return forward;
    }
    
  /**
   * Reads ADSLayout rows selected by LAYOUT_NAME, together with the ADSLayoutGroup table. The
   * layout counts as a dashboard when the result holds no ADSLayoutGroup rows. Returns false when
   * layoutName is absent or the read fails.
   */
  protected boolean isDashboardRequest(JSONObject layoutParams)
  {
	  boolean isDashboardRequest = false;
	  if (layoutParams.has("layoutName"))
	  {
		  try
		  {
			  String layoutName = layoutParams.optString("layoutName", null);
        	  ArrayList<String> tableList = new ArrayList<>();
        	  tableList.add("ADSLayout");
              tableList.add("ADSLayoutGroup");
              Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), layoutName, 0);
              DataObject dataObject = CommonUtil.getPersistence().get(tableList, criteria);
              if(!dataObject.containsTable("ADSLayoutGroup"))
              {
				  isDashboardRequest = true;
              }
		  }
		  catch (DataAccessException ex)
          {
              out.log(Level.INFO,ex.getMessage(),ex);
          }
	  }
	  return isDashboardRequest;
  }
  
  
  /**
   * Converts the posted SVG into a JPEG file, optionally adds TITLE as a header, and streams the
   * file as an attachment before deleting it. With a title, the download name is the title with
   * whitespace runs replaced by underscores plus the current date, e.g. "Disk Usage" gives
   * Disk_Usage_ followed by yyyy-MM-dd and .jpg. Without a title, the generated file name is used.
   * If conversion fails, a localized error text is written instead.
   */
  public void exportGraphAsImage(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
      ADSResourceBundle rb = I18N.getInstance().getBundle(request);
      String svg = request.getParameter("SVG");
      String jpgOutputFileName = exportSVGAsImage(svg);
      if (jpgOutputFileName != null)
      {
          String readableFileName = jpgOutputFileName;
          String title = request.getParameter("TITLE");
          if(title != null)
          {
              addTitleToImage(jpgOutputFileName, title);
        	  Date dt = new Date(System.currentTimeMillis());
              DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
              readableFileName = title.replaceAll("\\s+", "_") + "_" + df.format(dt) + ".jpg";
          }
          response.setContentType("image/jpg");
          response.addHeader("Content-Disposition", "attachment; filename=" + readableFileName);
          InputStream inputStream = ObjectFactory.getInstance().getFileAdapter().readCommonFile(jpgOutputFileName);
          fillResponse(response, inputStream);
          // The stream is closed before the file is deleted through the same adapter.
          DBUtil.safeClose(inputStream);
          ObjectFactory.getInstance().getFileAdapter().deleteCommonFile(jpgOutputFileName);
      }
      else
      {
          out.log(Level.INFO,"Unable to download chart");
          response.getWriter().println(rb.getString("ads.layout.chart_export.download_error.text"));
      }
  }
  
  /**
   * Transcodes SVG text into a JPEG written through the common file adapter, with external
   * resources disallowed. Returns the file name, or null on failure. The name joins the configured
   * output directory, a timestamp and a random UUID, so two exports in the same second still get
   * different files.
   */
  private static String exportSVGAsImage(String svg)
  {
      OutputStream output = null;
      StringReader svgStringReader = null;
      String fileName;
      try
      {
          Transcoder transcoder = new JPEGTranscoder();
          transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_ALLOW_EXTERNAL_RESOURCES, Boolean.FALSE);
          
          // Text fixes before parsing: some character sequences become "..." or are removed, two
          // rgba fills become none, and clip-path url references are renamed to clip-path-dummy so
          // no clipping applies. The longer sequence must be replaced before its two-character
          // prefix is stripped, or a stray character would remain.
          svgStringReader = new StringReader((svg.replace("\u00e2\u0080\u00a6", "...")).replace("rgba(249, 249, 249, .85)","none").replace("rgba(192,192,192,0.0001)","none").replace("clip-path=\"url(", "clip-path-dummy=\"url(").replace("clip-path='url(", "clip-path-dummy='url(").replace("\u00e2\u0080",""));
          TranscoderInput transcoderInput = new TranscoderInput(svgStringReader);
          
          SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
          fileName = ObjectFactory.getServiceProperty("ads.dashboard_chart.output_dir", "") + "dashboard_" + dateFormat.format(System.currentTimeMillis()) + "_" + UUID.randomUUID() + ".jpg";
          output = ObjectFactory.getInstance().getFileAdapter().writeCommonFile(fileName);
          TranscoderOutput transcoderOutput = new TranscoderOutput(output);
          
          transcoder.transcode(transcoderInput, transcoderOutput);
      }
      catch(Exception e)
      {
          fileName = null;
          try 
          {
              ObjectFactory.getInstance().getFileAdapter().deleteCommonFile(fileName); 
          } 
          catch (Exception details) 
          { 
              out.log(Level.SEVERE,"Exception occured while deleting chart data :: ",e); 
          }
          out.log(Level.SEVERE,"Exception occured while downloading chart :: ",e);
      }
      finally
      {
          // The finally block closes both streams on success and on failure before the name is
          // returned, so the caller can read the finished file.
          DBUtil.safeClose(svgStringReader);
          DBUtil.safeClose(output);
      }
      return fileName;
  }
  
   /**
    * Rewrites the JPEG in place on a larger canvas, with a 60 px border on every side and a 90 px
    * header band above the chart. The title is centred in the header. E.g. an 800x400 chart gives
    * a 920x610 canvas, with the chart drawn at (60,150).
    */
   private static void addTitleToImage(String outputFileName, String title) throws Exception
   {
	   InputStream inputStream = ObjectFactory.getInstance().getFileAdapter().readCommonFile(outputFileName);
       BufferedImage image;
       // The input is fully read and closed before the same file is reopened for writing at the
       // end.
       try
       {
           image =  ImageIO.read(inputStream);
       }
       finally
       {
           DBUtil.safeClose(inputStream);
       }
	   int padding = 60;		// Border padding
	   int titleHeight = 90;	// Header padding
	   int imageWidth = image.getWidth();
	   int imageHeight = image.getHeight();
	   int maxWidth = padding * 2; // To get the max Width need to add Border Padding both LHS and RHS.
	   int maxHeight = (padding * 2) + titleHeight; // To get the max height need to add Border Padding both Top and Bottom followed by Header Padding.
	   BufferedImage bufferedImage = new BufferedImage(imageWidth + maxWidth, maxHeight + imageHeight, BufferedImage.TYPE_INT_RGB);
	   Graphics g = bufferedImage.getGraphics();
	   g.setColor(Color.white);
	   // Setting Max Font size as half of the Header Padding
	   g.setFont(g.getFont().deriveFont((float) (titleHeight / 2)));
    
	   // The four fills paint the top band and the left, bottom and right borders white;
	   // rectangles that reach past the canvas are simply clipped.
	   g.fillRect(0, 0, imageWidth + maxWidth, padding + titleHeight);
	   g.fillRect(0, padding + titleHeight, padding, imageHeight + maxHeight);
   
	   g.fillRect(padding, imageHeight + padding + titleHeight, imageWidth + maxWidth, imageHeight + maxHeight);
	   g.fillRect(imageWidth + padding, padding, imageWidth + maxWidth, imageHeight + padding + titleHeight);
    
	   g.drawImage(image, padding,  padding + titleHeight, null);
	   g.setColor(new Color(83, 83, 83));
	   FontMetrics metrics = g.getFontMetrics(g.getFont());
	   int strWidth = metrics.stringWidth(title);
	   // The x offset that centres the title across the whole canvas; e.g. a 920 px canvas and a
	   // 400 px wide title give (920 - 400) / 2 = 260.
	   int centralWidth = ((imageWidth+maxWidth) - strWidth) / 2;
    
	   if (centralWidth < 0)
	   {
	       // If title length is greater than image length, to fix we set the Font Size as 25% of the Header Padding, which is very much needed to accomodate for maximum text.
	       g.setFont(g.getFont().deriveFont(titleHeight / 4.0F));
	       // Measures the title again with the smaller font, 90 / 4 = 22.5 px, and recomputes the
	       // offset.
	       metrics = g.getFontMetrics(g.getFont());
           centralWidth = ((imageWidth + maxWidth) - metrics.stringWidth(title)) / 2;
	   }
    
	   // The y value is the text baseline at 90, which lies inside the 150 px top band.
	   g.drawString(title, centralWidth, titleHeight);// Title Position
	   g.dispose();
	   // Overwrites the original file with the framed image.
	   OutputStream out = ObjectFactory.getInstance().getFileAdapter().writeCommonFile(outputFileName);
   
	   ImageIO.write(bufferedImage, "jpg", out);
       DBUtil.safeClose(out);
   }
	   
	   /**
	    * Copies the stream to the response body in 32 KB chunks. try-with-resources closes both
	    * buffered streams, which flushes the output and also closes the wrapped input stream and
	    * the response stream.
	    */
	   private static void fillResponse(HttpServletResponse response, InputStream inputStream) throws IOException
	  {
	      try
	      (
	          BufferedInputStream bin = new BufferedInputStream(inputStream);
	          BufferedOutputStream bout = new BufferedOutputStream(response.getOutputStream());
	      )
	      {
	          byte[] buff = new byte[32768];
	          int len;
	          // read returns -1 at end of stream, so the > 0 test ends the loop there.
	          while ((len = bin.read(buff)) > 0)
	          {
	              bout.write(buff, 0, len);
	          }
	      }
	  }
}
