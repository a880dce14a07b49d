/*
 * Handles dashboard layout editing and lookup requests through Struts dispatch methods. Each
 * method reads request parameters, calls CustomizationHandler, TabsHandler, WidgetsHandler or
 * WidgetOptions, writes a plain-text or JSON body straight to the response writer, and returns
 * null so Struts forwards nowhere. Most mutating methods first compare the requested LAYOUT_ID
 * with the id from CustomizationHandler.getLoginUserLayoutId. On a mismatch they log and write
 * HACKING_ATTEMPT instead of touching tabs or widgets. Several also stop with
 * OPERATION_NOT_ALLOWED_DEMO when CommonUtil.isDemo() is true. Exceptions are caught inside each
 * method, so a failed request can end with an empty or partial body.
 */
package com.calvodex.ads.fw.layout;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.layout.customization.TabsHandler;
import com.calvodex.ads.fw.layout.customization.WidgetOptions;
import com.calvodex.ads.fw.layout.customization.WidgetsHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DispatchAction picks the public method to run from a request parameter named in the action
 * mapping, so every method here keeps the Struts execute signature even when it ignores mapping
 * and form.
 */
public class LayoutCustomization extends DispatchAction
{
    /**
     * One static logger shared by all requests; it records ownership mismatches and, in a few
     * methods, caught exceptions at INFO level.
     */
    private static Logger out = Logger.getLogger(LayoutCustomization.class.getName());

    /*Controlling function to add or update layout params*/
    public ActionForward addOrUpdateView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            String layoutId = request.getParameter("LAYOUT_ID");
            String layoutName = request.getParameter("LAYOUT_NAME");
            String layoutDesc = request.getParameter("LAYOUT_DESC");
            // The ownership check runs only when LAYOUT_ID is present; a non-numeric value makes
            // parseLong throw, the catch below prints it, and nothing is written.
            if(layoutId != null && Long.parseLong(layoutId) != CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutId))){
                out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
                response.getWriter().write("HACKING_ATTEMPT");
                return null;
            }

            // A missing LAYOUT_ID is passed on as null rather than parsed; whether that creates or
            // updates a layout is decided inside CustomizationHandler.addOrUpdateLayout.
            if(layoutId != null)
                CustomizationHandler.addOrUpdateLayout(layoutName, layoutDesc, Long.parseLong(layoutId));
            else
                CustomizationHandler.addOrUpdateLayout(layoutName, layoutDesc, null);
            
            // Reached only if addOrUpdateLayout returned without throwing; the token is written
            // exactly as spelled here.
            response.getWriter().write("LAYOUT_UDPATED");
        }
        catch(Exception e)
        {
            // Any failure, including a bad number, ends here with the stack trace printed and the
            // response body left empty.
            e.printStackTrace();
        }
        return null;
    }

    /*Controlling function to add a new tab or update an existing one*/
 public ActionForward addOrUpdateTab(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            // RESPONSE_TYPE is compared case-insensitively, so "json" or "JSON" selects a JSON
            // body both for the demo refusal and for the returned tab id; anything else, or
            // absence, gives plain text.
            String responseType = request.getParameter("RESPONSE_TYPE");
            // The demo check comes before any parameter is parsed, so in demo mode no TabsHandler
            // call is made even for malformed input.
            if(CommonUtil.isDemo())
            {
                if(responseType!=null && responseType.equalsIgnoreCase("JSON"))
                {
                    response.getWriter().write(new JSONObject().put("OPERATION_NOT_ALLOWED_DEMO", true).toString());
                }
                else
                    response.getWriter().write("OPERATION_NOT_ALLOWED_DEMO");
                return null;
            }

            String tabId = request.getParameter("TAB_ID");
            String tabName = request.getParameter("TAB_NAME");
            // LAYOUT_ID is mandatory here: when it is missing, Long.parseLong(null) throws
            // NumberFormatException, which is caught below and leaves the body empty.
            long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);

           

            if(layoutId == loginLayoutId)
            {
                String isCustomTab = request.getParameter("IS_CUSTOM");
                // An absent IS_CUSTOM defaults to "true", so callers that never send it always get
                // an ordinary tab from addTab.
                if(isCustomTab == null)
                {
                    isCustomTab = "true";
                }

                // A supplied TAB_ID means rename; tabId keeps the caller's string, which is echoed
                // back unchanged after updateTab.
                if(tabId != null){
                    TabsHandler.updateTab(layoutId, Long.parseLong(tabId), tabName);
                }
                else
                {
                    // Boolean.parseBoolean treats only a case-insensitive "true" as true, so
                    // IS_CUSTOM=yes or =false both take the template branch.
                    if(Boolean.parseBoolean(isCustomTab)){
                        tabId = String.valueOf(TabsHandler.addTab(layoutId, tabName));
                    }
                    else{
                        // The template branch also reads CONF_FILE_PATH; the new id is turned into
                        // a String so both creation paths leave tabId in the same form for the
                        // write below.
                        tabId = String.valueOf(TabsHandler.addTemplateToTab(Long.valueOf(layoutId), request.getParameter("CONF_FILE_PATH"), tabName));
                    }
                }
                if(responseType!=null && responseType.equalsIgnoreCase("JSON"))
                {
                    // tabId is a String, so the JSON value is quoted, for example {"TAB_ID":"42"}
                    // rather than a number.
                    response.getWriter().write(new JSONObject().put("TAB_ID",tabId).toString());
                }
                else
                    response.getWriter().write(tabId);
            }
            else{
                out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
                response.getWriter().write("HACKING_ATTEMPT");
                return null;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }


    /*Controlling function to get all available tabs*/
    public ActionForward getAvailableTabs(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            // The bundle is resolved per request and handed to TabsHandler.getAllDashboards; the
            // returned array is written as-is.
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            JSONArray dashboards = TabsHandler.getAllDashboards(rb);
            response.getWriter().write(dashboards.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }


      /*Controlling function to add new tab */
    public ActionForward addTab(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            String tabName = request.getParameter("TAB_NAME");
            // layoutId is boxed, so the ownership check below uses equals, which compares values;
            // with == two boxed Longs would be compared by reference.
            Long layoutId = Long.valueOf(request.getParameter("LAYOUT_ID"));

            if(layoutId.equals(CustomizationHandler.getLoginUserLayoutId(layoutId))){
                // After the insert, getLayoutTabsDetails is given the new tab id, and the body is
                // the array it returns for that id, localized through rb.
                long tabId = TabsHandler.addTab(layoutId,tabName);
                JSONArray tabDetails = TabsHandler.getLayoutTabsDetails(layoutId, tabId, rb);
                response.getWriter().write(tabDetails.toString());
            }
            else{
                out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
                response.getWriter().write("HACKING_ATTEMPT");
                return null;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /*Controlling function to update the name of an already existing tab*/
    public ActionForward updateTab(ActionMapping mapping, ActionForm form , HttpServletRequest request , HttpServletResponse response)
    {JSONObject result = new JSONObject();
  
   
    try
        {
               if(CommonUtil.isDemo())
               {
		// Unlike addOrUpdateTab, the demo refusal here is always JSON, whatever RESPONSE_TYPE
		// says.
		response.getWriter().write(new JSONObject().put("OPERATION_NOT_ALLOWED_DEMO", true).toString());
                return null;
		}

            // Long.valueOf unboxes into a primitive long; a missing or non-numeric TAB_ID throws
            // before the ownership check runs.
            long tabId = Long.valueOf(request.getParameter("TAB_ID"));
            Long layoutId = Long.valueOf(request.getParameter("LAYOUT_ID"));
      
      
       
            


            if(layoutId.equals(CustomizationHandler.getLoginUserLayoutId(layoutId))){
                String tabName = request.getParameter("TAB_NAME");
                TabsHandler.updateTab(layoutId, tabId, tabName);
                  // The success body is {"sStatus":"Updated successfully"}; a missing TAB_NAME is
                  // still passed on as null.
                  result.put("sStatus","Updated successfully");
                 response.getWriter().write(result.toString());
               }
            else{
                out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
                response.getWriter().write("HACKING_ATTEMPT");
                  return null;
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }


   


    /*Controlling function to edit the name of container*/
    public ActionForward changeContainerName(ActionMapping mapping, ActionForm form , HttpServletRequest request , HttpServletResponse response)
    {
        try
        {
            String conId = request.getParameter("CONTAINER_ID");
            String conName = request.getParameter("CONTAINER_NAME");
            long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
            // The layout id is checked before CONTAINER_ID is parsed, so a bad container id only
            // fails after the ownership check passes.
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);

            if(layoutId != loginLayoutId){
                out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
                response.getWriter().write("HACKING_ATTEMPT");
                return null;
            }

            // The body becomes CONTAINER_RENAMED only if editContainerName returns without
            // throwing.
            WidgetsHandler.editContainerName(layoutId, Long.parseLong(conId), conName);
            response.getWriter().write("CONTAINER_RENAMED");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

      /*Controlling function to get the name of the container*/
    public ActionForward getWidgetName(ActionMapping mapping, ActionForm form , HttpServletRequest request , HttpServletResponse response)
    {
        try
        {
         ADSResourceBundle i18n = I18N.getInstance().getBundle(request);
            String conId = request.getParameter("CONTAINER_ID");
         // Two separate lookups are made on the same container: one for the stored name and one
         // for its translation flag.
         String conName =  WidgetsHandler.getContainerDetails(Long.parseLong(conId),"CONTAINER_NAME");
            // The flag arrives as a string; Boolean.parseBoolean turns null or anything other than
            // "true" into false, so the raw name is used.
            boolean isTranslationNeeded = Boolean.parseBoolean(WidgetsHandler.getContainerDetails(Long.parseLong(conId),"IS_TRANSLATION_NEEDED"));
            // When the flag is true, the stored name is treated as a bundle key: a stored
            // "widget.key" is written as i18n.getString("widget.key").
            conName = isTranslationNeeded ? i18n.getString(conName) : conName;
            response.getWriter().write(conName);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /*controlling function to get the tab name of the current TabId*/
    public ActionForward getTabName(ActionMapping mapping, ActionForm form , HttpServletRequest request , HttpServletResponse response)
    {
     try
        {
         ADSResourceBundle i18n = I18N.getInstance().getBundle(request);
            String tabId = request.getParameter("TAB_ID");
            // Same two-lookup pattern as getWidgetName, applied to a tab: the stored name, then
            // its IS_TRANSLATION_NEEDED flag.
            String tabName =  TabsHandler.getTabDetails(Long.parseLong(tabId),"TAB_NAME");
            boolean isTranslationNeeded = Boolean.parseBoolean(TabsHandler.getTabDetails(Long.parseLong(tabId),"IS_TRANSLATION_NEEDED"));
            // A true flag means tabName is a resource key and the localized text is written;
            // otherwise the stored name goes out verbatim.
            if(isTranslationNeeded){
                response.getWriter().write(i18n.getString(tabName));
            }
            else
                response.getWriter().write(tabName);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;

    }

    /*controlling function to get the component list*/
    public ActionForward getComponentsList(ActionMapping mapping, ActionForm form , HttpServletRequest request , HttpServletResponse response)
    {
        try
        {
            // The array is never filled, so this action always writes "[]".
            JSONArray componentsList = new JSONArray();
            response.getWriter().write(componentsList.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /*Controlling function to remove the tab*/
    public ActionForward removeTab(ActionMapping mapping, ActionForm form , HttpServletRequest request , HttpServletResponse response)
    {
        try
        {
            if(CommonUtil.isDemo())
            {
		// The demo refusal here is a JSON object, matching updateTab rather than the plain-text
		// refusals further down.
		response.getWriter().write(new JSONObject().put("OPERATION_NOT_ALLOWED_DEMO", true).toString());
                return null;
            }

            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            long tabId = Long.parseLong(request.getParameter("TAB_ID"));
            long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);

            if(layoutId == loginLayoutId){
                // removeTab runs before the details lookup, so the returned array already reflects
                // the removal.
                TabsHandler.removeTab(layoutId, tabId);
                // Passing null as the tab id asks for the details of every remaining tab in the
                // layout, not of a single tab.
                JSONArray tabDetails = TabsHandler.getLayoutTabsDetails(layoutId, null, rb);
                response.getWriter().write(tabDetails.toString());
            }
            else{
                out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
                response.getWriter().write("HACKING_ATTEMPT");
                return null;
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /*Controlling function to update or add a component */
    public ActionForward addOrUpdateComponent(ActionMapping mapping, ActionForm form , HttpServletRequest request , HttpServletResponse response)
    {
        try
        {
            String layoutId = request.getParameter("LAYOUT_ID");
            String conName = request.getParameter("CONTAINER_NAME");
            String tabId = request.getParameter("TAB_ID");
            String comId = request.getParameter("COMPONENT_ID");
            String conSize = request.getParameter("CONTAINER_SIZE");
            String pHolder = request.getParameter("PLACEHOLDER");
            String validDurations = request.getParameter("DURATIONS");
            String invalidDurations = request.getParameter("DURATIONS_INVALID");
            String isUpdate = request.getParameter("isUpdate");
            String[] compDurationsValid = null;
            String[] compDurationsInvalid = null;
            JSONObject durations = new JSONObject();
            // LAYOUT_ID must be numeric before anything else happens; this parse throws on null
            // and ends the request with no body.
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutId));


            if(Long.parseLong(layoutId) != loginLayoutId){
                out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
                response.getWriter().write("HACKING_ATTEMPT");
                return null;
            }

            // DURATIONS is a comma list: "7,30" becomes ["7","30"] under VALID; when the parameter
            // is absent, the VALID key is simply not set.
            if(validDurations != null){
                compDurationsValid = validDurations.split(",");
                durations.put("VALID", compDurationsValid);
            }

            if(invalidDurations != null){
                compDurationsInvalid = invalidDurations.split(",");
                durations.put("INVALID", compDurationsInvalid);
            }

            long cId = -1;
            JSONObject result = new JSONObject();

            // isUpdate is read without a null check, so a request without isUpdate throws here and
            // writes nothing.
            if(isUpdate.equalsIgnoreCase("true"))//Update of an existing container: only durations and name change
            {
                cId = Long.parseLong(request.getParameter("CONTAINER_ID"));
                // On update, only the durations go to WidgetOptions.setDurations, and the result
                // gets no PLACEHOLDER key; the name change happens after the branch.
                WidgetOptions.setDurations(durations);
            }
            else if(pHolder.equals("1"))//if a widget add request arrives from LHS tab add component otherwise add to RHS
            {
                // The left-hand add uses loginLayoutId, which equals layoutId once the check above
                // has passed, and it also needs TAB_ID and the durations.
                cId = WidgetsHandler.addComponent(loginLayoutId, Long.parseLong(tabId), Long.parseLong(comId), Long.parseLong(conSize), durations);
                result.put("PLACEHOLDER", "LHS");
            }
            else
            {
                // The right-hand add is layout-level: it uses no tab id and no durations, even if
                // they were sent.
                cId = WidgetsHandler.addComponentToRHS(Long.parseLong(layoutId), Long.parseLong(comId), Long.parseLong(conSize));
                result.put("PLACEHOLDER", "RHS");
            }

            result.put("CONTAINER_ID", cId);
            // The rename runs on all three paths once cId is known. A new left-hand widget then
            // returns, for example, {"CONTAINER_ID":12,"PLACEHOLDER":"LHS"}.
            WidgetsHandler.editContainerName(Long.parseLong(layoutId), cId, conName);

            response.getWriter().write(result.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /*Controlling function to update widget(With Chart)*/
    public ActionForward updateWidget(ActionMapping mapping, ActionForm form , HttpServletRequest request , HttpServletResponse response)
    {
        try
        {
            String layoutId = request.getParameter("LAYOUT_ID");
            // This method calls the no-argument getLoginUserLayoutId and compares the request's
            // LAYOUT_ID against that value.
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId();

            if(Long.parseLong(layoutId) != loginLayoutId){
                out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
                response.getWriter().write("HACKING_ATTEMPT");
                return null;
            }

            // All values are copied as raw strings; org.json's put drops a key when the value is
            // null, so any absent parameter is simply missing from the map.
            JSONObject updateWidgetParams = new JSONObject();
            updateWidgetParams.put("LAYOUT_ID", loginLayoutId);
            updateWidgetParams.put("TAB_ID", request.getParameter("TAB_ID"));
            updateWidgetParams.put("CONTAINER_NAME", request.getParameter("CONTAINER_NAME"));
            updateWidgetParams.put("X_COORDINATE", request.getParameter("X_COORDINATE"));
            updateWidgetParams.put("Y_COORDINATE", request.getParameter("Y_COORDINATE"));
            updateWidgetParams.put("COMPONENT_ID", request.getParameter("COMPONENT_ID"));
            updateWidgetParams.put("HEIGHT", request.getParameter("HEIGHT"));
            updateWidgetParams.put("WIDTH", request.getParameter("WIDTH"));
            updateWidgetParams.put("COLOR", request.getParameter("COLOR"));
            updateWidgetParams.put("GRAPH_TYPE", request.getParameter("GRAPH_TYPE"));
            updateWidgetParams.put("PLACEHOLDER", request.getParameter("PLACEHOLDER"));
            updateWidgetParams.put("MODULE_ID", request.getParameter("MODULE_ID"));
            updateWidgetParams.put("WIDGET_TYPE", request.getParameter("WIDGET_TYPE"));

            String moduleName = request.getParameter("MODULE_NAME");

            // A MODULE_NAME, when sent, replaces any MODULE_ID put above with the id that
            // WidgetOptions.getModuleId resolves.
            if(moduleName != null)
                updateWidgetParams.put("MODULE_ID", WidgetOptions.getModuleId(moduleName));

            // CONTAINER_ID is parsed last, but before any write, so a bad id throws and skips both
            // the update and the rename.
            Long containerId = Long.parseLong(request.getParameter("CONTAINER_ID"));
            updateWidgetParams.put("CONTAINER_ID", containerId);
            // updateComponent gets the full parameter map and null as its second argument.
            WidgetsHandler.updateComponent(updateWidgetParams, null);

            JSONObject result = new JSONObject();
            result.put("CONTAINER_ID", containerId);
            // The rename uses the raw CONTAINER_NAME parameter, after updateComponent has already
            // received the same name inside the map.
            WidgetsHandler.editContainerName(Long.parseLong(layoutId), containerId, request.getParameter("CONTAINER_NAME"));

            response.getWriter().write(result.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /*Controlling function to create a new widget*/
    public ActionForward addContainer(ActionMapping mapping, ActionForm form , HttpServletRequest request , HttpServletResponse response)
    {
        try
        {
            String layoutId = request.getParameter("LAYOUT_ID");
            // Same ownership check as updateWidget, using the no-argument form of
            // getLoginUserLayoutId.
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId();

            if(Long.parseLong(layoutId) != loginLayoutId){
                out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
                response.getWriter().write("HACKING_ATTEMPT");
                return null;
            }

            // This map matches updateWidget's except that it has no WIDGET_TYPE or CONTAINER_ID.
            // Unlike updateWidget, no separate rename follows; the name travels only inside this
            // map.
            JSONObject addWidgetParams = new JSONObject();
            addWidgetParams.put("LAYOUT_ID", loginLayoutId);
            addWidgetParams.put("TAB_ID", request.getParameter("TAB_ID"));
            addWidgetParams.put("CONTAINER_NAME", request.getParameter("CONTAINER_NAME"));
            addWidgetParams.put("X_COORDINATE", request.getParameter("X_COORDINATE"));
            addWidgetParams.put("Y_COORDINATE", request.getParameter("Y_COORDINATE"));
            addWidgetParams.put("COMPONENT_ID", request.getParameter("COMPONENT_ID"));
            addWidgetParams.put("HEIGHT", request.getParameter("HEIGHT"));
            addWidgetParams.put("WIDTH", request.getParameter("WIDTH"));
            addWidgetParams.put("COLOR", request.getParameter("COLOR"));
            addWidgetParams.put("GRAPH_TYPE", request.getParameter("GRAPH_TYPE"));
            addWidgetParams.put("PLACEHOLDER", request.getParameter("PLACEHOLDER"));
            addWidgetParams.put("MODULE_ID", request.getParameter("MODULE_ID"));

            String moduleName = request.getParameter("MODULE_NAME");

            if(moduleName != null)
                addWidgetParams.put("MODULE_ID", WidgetOptions.getModuleId(moduleName));

            // The body is only the new id, for example {"CONTAINER_ID":57}.
            Long containerId = WidgetsHandler.addContainer(addWidgetParams);
            JSONObject result = new JSONObject();
            result.put("CONTAINER_ID", containerId);
            response.getWriter().write(result.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /*Controlling function to remove a component*/
    public ActionForward removeComponent(ActionMapping mapping, ActionForm form , HttpServletRequest request , HttpServletResponse response)
    {
        try
        {
            String layoutId = request.getParameter("LAYOUT_ID");
            String tabId = request.getParameter("TAB_ID");
            String containerId = request.getParameter("CONTAINER_ID");
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutId));

            if(Long.parseLong(layoutId) != loginLayoutId){
                out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
                response.getWriter().write("HACKING_ATTEMPT");
                return null;
            }

            // Whether TAB_ID is present picks the call form: with a tab, the last argument is
            // false; without one, the tab is null and the last argument is true.
            if(tabId != null){
                WidgetsHandler.removeComponent(Long.valueOf(Long.parseLong(layoutId)), Long.valueOf(Long.parseLong(tabId)),Long.valueOf(Long.parseLong(containerId)), Boolean.valueOf(false));
            }
            else
            {
                WidgetsHandler.removeComponent(Long.valueOf(Long.parseLong(layoutId)), null, Long.valueOf(Long.parseLong(containerId)), Boolean.valueOf(true));
            }
            // The body echoes the CONTAINER_ID string exactly as the client sent it.
            response.getWriter().write(containerId);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
     
	public ActionForward setTabsOrder(ActionMapping mapping, ActionForm form , HttpServletRequest request , HttpServletResponse response)
	{
	try
	 {
              if(CommonUtil.isDemo())
              {
		// This demo refusal is plain text, not JSON.
		response.getWriter().write("OPERATION_NOT_ALLOWED_DEMO");
   	        return null;
	      }

 // The "order" parameter is parsed as a JSON array before the ownership check, so malformed JSON
 // throws a JSONException and nothing is written.
 JSONArray tabDetails = new JSONArray(request.getParameter("order"));
  long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
 long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);

 if(layoutId == loginLayoutId){
 // The parsed array is passed whole to TabsHandler.setTabsPriority; its element format is defined
 // by that handler.
 TabsHandler.setTabsPriority(layoutId,tabDetails);
 response.getWriter().write("TABS_ORDER_UPDATED");
 }
  else{
    out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
    response.getWriter().write("HACKING_ATTEMPT");
    return null;
    }
     }
   catch(Exception e)
                 { 
	   e.printStackTrace();
		 }
   return null;
         }
	        
       
    /*Controlling function to update order of the components*/
    public ActionForward setComponentsOrder(ActionMapping mapping, ActionForm form , HttpServletRequest request , HttpServletResponse response)
    {
        try
        {
	        if(CommonUtil.isDemo())
		{
                response.getWriter().write("OPERATION_NOT_ALLOWED_DEMO");
                return null;
		}

            // As with setTabsOrder, "order" must be a JSON array string, and it is parsed before
            // LAYOUT_ID and TAB_ID.
            JSONArray containerDetails = new JSONArray(request.getParameter("order"));
            long layoutId =  Long.parseLong(request.getParameter("LAYOUT_ID"));
            long tabId = Long.parseLong(request.getParameter("TAB_ID"));
            // A missing IS_LHS parses as false.
            boolean isLHS = Boolean.parseBoolean(request.getParameter("IS_LHS"));
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);

            if(layoutId == loginLayoutId){
                // The container array, tab id and side flag go together to
                // setContainersSizeAndOrder, so sizes and order are saved in one call.
                WidgetsHandler.setContainersSizeAndOrder(layoutId, tabId, containerDetails , isLHS);
                response.getWriter().write("CONTAINERS_ORDER_UPDATED");
            }
            else{
                out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
                response.getWriter().write("HACKING_ATTEMPT");
                return null;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

  
    public ActionForward getEmptyTabs(ActionMapping mapping, ActionForm form , HttpServletRequest request , HttpServletResponse response)
    {
        try
        {
            // LAYOUT_ID is parsed even when TAB_ID is given, so it must be numeric in both
            // branches, though only the layout-wide branch uses it.
            long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
            if(request.getParameter("TAB_ID") != null){
                long tabId = Long.parseLong(request.getParameter("TAB_ID"));
                // With a TAB_ID, the body is the bare text "true" or "false" from isEmptyTab, not
                // JSON.
                boolean isEmpty = TabsHandler.isEmptyTab(tabId);
                response.getWriter().write(String.valueOf(isEmpty));
            }
            else{
                // Without a TAB_ID, the layout-wide result from getEmptyTabs is written as a JSON
                // object.
                JSONObject tabs = TabsHandler.getEmptyTabs(layoutId);
                response.getWriter().write(tabs.toString());
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public ActionForward getWidgets(ActionMapping mapping, ActionForm form , HttpServletRequest request , HttpServletResponse response)
    {
        try
        {
            // The keys of the module object are used as module ids, so each key must be a numeric
            // string or parseLong throws partway through the loop.
            JSONObject modules = WidgetOptions.getModules();
            Iterator itr = modules.keys();
            JSONObject subModulesLeft = new JSONObject();
            JSONObject subModulesRight = new JSONObject();
            JSONObject subModulesCommon = new JSONObject();
            JSONObject unusedModules = new JSONObject();
            Long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));

            // placeholder codes: 1 = left, 2 = right, 3 = common
            while(itr.hasNext()){
                String mid = (String)itr.next();
                // Each module is queried three times with the same layout, once per placeholder
                // code, and each result is filed under the module's key in the matching bucket.
                subModulesLeft.put(mid, WidgetOptions.getUnusedSubModules(Long.parseLong(mid), layoutId.longValue(), 1L));
                subModulesRight.put(mid, WidgetOptions.getUnusedSubModules(Long.parseLong(mid), layoutId.longValue(), 2L));
                subModulesCommon.put(mid, WidgetOptions.getUnusedSubModules(Long.parseLong(mid), layoutId.longValue(), 3L));
            }

            // The final shape is {"LEFT":{mid:...},"RIGHT":{mid:...},"COMMON":{mid:...}}, with the
            // same module keys in all three buckets.
            unusedModules.put("LEFT", subModulesLeft);
            unusedModules.put("RIGHT", subModulesRight);
            unusedModules.put("COMMON", subModulesCommon);
            response.getWriter().write(unusedModules.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public ActionForward getAvailableWidgets(ActionMapping mapping, ActionForm form , HttpServletRequest request , HttpServletResponse response)
    {
        try
        {
            Long tabId = Long.parseLong(request.getParameter("TAB_ID"));
            // SUB_MODULES must be a JSON array of names that LayoutSubModules.getModule accepts,
            // for example ["A","B"].
            JSONArray requiredSubModules = new JSONArray(request.getParameter("SUB_MODULES"));
            JSONArray modules = WidgetOptions.getCustomizableModule();
            JSONObject unusedComponents = new JSONObject();
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);

            for(int i = 0; i < modules.length(); i++){
                JSONObject module = modules.getJSONObject(i);
                // The cast expects MODULE_ID to be stored as a Long; any other numeric type throws
                // a ClassCastException and ends the request without a body.
                Long moduleId = (Long)module.get("MODULE_ID");

                for(int j = 0; j < requiredSubModules.length(); j++){
                    LayoutSubModules layoutSubModule = LayoutSubModules.getModule(requiredSubModules.getString(j));
                    // The bucket for each sub-module is fetched back before the put, so modules
                    // handled in earlier outer iterations stay in it and are not overwritten.
                    JSONObject temp = unusedComponents.optJSONObject(layoutSubModule.name());

                    if(temp == null)
                        temp = new JSONObject();

                    // Results are keyed as unusedComponents[subModuleName][moduleId], where each
                    // value comes from getUnusedComponents for this tab.
                    temp.put(moduleId.toString(), WidgetOptions.getUnusedComponents(moduleId, tabId, layoutSubModule , rb));
                    unusedComponents.put(layoutSubModule.name(), temp);
                }
            }

            // The module list itself is added under MODULES, next to the per-sub-module buckets.
            unusedComponents.put("MODULES", modules);
            response.getWriter().write(unusedComponents.toString());
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public ActionForward getWidgetOptions(ActionMapping mapping, ActionForm form , HttpServletRequest request , HttpServletResponse response)
    {
        try
        {
           ADSResourceBundle rb = I18N.getInstance().getBundle(request);
           // CONTAINER_ID is parsed inline; any failure, including a missing id, is logged below
           // instead of printed.
           response.getWriter().write(WidgetEditHandler.getEditWidgetDetails(Long.valueOf(Long.parseLong(request.getParameter("CONTAINER_ID"))), rb).toString());
        }
        catch(Exception e)
        {
            out.log(Level.INFO, " ", e);
        }
        return null;
    }

    public ActionForward updateRefreshInterval(ActionMapping mapping, ActionForm form , HttpServletRequest request , HttpServletResponse response)
    {
        try
        {

            if(CommonUtil.isDemo())
	    {
                response.getWriter().write("OPERATION_NOT_ALLOWED_DEMO");
                return null;
	    }

            long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
            long refreshInterval = Long.parseLong(request.getParameter("REFRESH_INTERVAL"));
            // Like updateWidget, this compares against the no-argument getLoginUserLayoutId rather
            // than passing the requested id.
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId();

            if(layoutId == loginLayoutId){
                // The refresh interval is stored through Layout after the ownership check;
                // REFRESH_INTERVAL must be numeric or parsing throws before the check.
                Layout.updateLayoutRefreshInterval(layoutId, refreshInterval);
                response.getWriter().write("REFRESH_INTERVAL_UPDATED");
            }
            else{
                out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
                response.getWriter().write("HACKING_ATTEMPT");
                return null;
            }
        }
        catch(Exception e)
        {
            out.log(Level.INFO, " ", e);
        }
        return null;
    }

    public ActionForward getQuickLinksList(ActionMapping mapping, ActionForm form , HttpServletRequest request , HttpServletResponse response)
    {
        try
        {
           // The object is never filled, so the body is always "{}".
           JSONObject ret = new JSONObject();
           response.getWriter().write(ret.toString());
        }
        catch(Exception e)
        {
            out.log(Level.INFO, " ", e);
        }
        return null;
    }

    /**
     * Declares Exception because the bundle lookup before the try, the put inside the catch and
     * the final write can all throw out of the method.
     */
    public ActionForward addOrUpdateQuickLinksComponent(ActionMapping mapping, ActionForm form , HttpServletRequest request , HttpServletResponse response) throws Exception
    {
        JSONObject ret = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        try
        {
            JSONObject params = new JSONObject(request.getParameter("params"));
            // required parameters; a missing one throws and reports the error status
            params.getLong("USER_ID");
            Long layoutId = params.getLong("LAYOUT_ID");
            params.getString("WIDGET_NAME");
            params.getJSONArray("QUICK_LINK_IDS");
            
            // IS_UPDATE is checked first and wins if both flags are true; when neither is set, no
            // sSTATUS key is added but RHSDATA is still returned.
            if(params.optBoolean("IS_UPDATE"))
            {
                ret.put("sSTATUS", rb.getString("admp.home.layout.dashboard.successfully_updated_widget"));
            }
            else if(params.optBoolean("IS_ADD")){
                ret.put("sSTATUS", rb.getString("admp.home.layout.dashboard.successfully_added_widget"));
            }
            LayoutBean layout = new LayoutBean();
            // The right-hand container details for the layout are built after the status line. If
            // this call throws with IS_UPDATE set, the reply carries both sSTATUS and eSTATUS.
            ret.put("RHSDATA", layout.getRHSContainerDetails(layoutId, rb));
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // The error text is added to whatever ret already holds and is written by the shared
            // write below.
            ret.put("eSTATUS", rb.getString("admp.home.layout.dashboard.error_adding_widget"));
        }
        // The write sits after the try/catch, so success and failure both produce a JSON body.
        response.getWriter().write(ret.toString());
        return null;
    }
    
    /*Controlling function to copy the layout of one user to another user*/
    public ActionForward copyLayout(ActionMapping mapping, ActionForm form , HttpServletRequest request , HttpServletResponse response)
    {
        try
        {
            long srcUserId = Long.parseLong(request.getParameter("SRC_USER_ID"));
            long dstnUserId = Long.parseLong(request.getParameter("DSTN_USER_ID"));

            // Both user ids must be numeric; copyLayout returns the id of the layout created for
            // the destination user.
            long newLayoutId = CustomizationHandler.copyLayout(srcUserId, dstnUserId);

            // The default tab is looked up on the new layout, so the client can open it right
            // away.
            Long defaultTabId = TabsHandler.getDefaultTabId(newLayoutId);

            JSONObject newLayoutDetails = new JSONObject();
            newLayoutDetails.put("LAYOUT_ID", newLayoutId);
            // If getDefaultTabId returns null, org.json's put removes the key, and the body then
            // holds only LAYOUT_ID.
            newLayoutDetails.put("DEFAULT_TAB_ID", defaultTabId);

            response.getWriter().write(newLayoutDetails.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
