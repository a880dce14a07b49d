/*
 * Struts dispatch actions that copy request parameters into request attributes and pick a forward
 * from the mapping. loadComponent also looks up the container's component through LayoutBean,
 * instantiates its configured data provider and optional generator by class name, and sets the
 * forward and STATUS from the results. Parse failures are printed, and the current forward is
 * still returned.
 */
package com.calvodex.ads.fw.layout;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class LayoutAction extends DispatchAction
{
	java.util.logging.Logger out = java.util.logging.Logger.getLogger("ADSLayoutLogger");
	
	public ActionForward loadLayout(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String forward = "layout";
    try
    {
    	// A missing or non-numeric userId throws here, so PARAMS is not set either; the forward
    	// stays "layout".
    	request.setAttribute("USER_ID",Long.parseLong(request.getParameter("userId")));
    	request.setAttribute("PARAMS",new JSONObject(request.getParameter("params")));
    	
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return mapping.findForward(forward);
  }
	
public ActionForward loadContainers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String forward = "lhsContainers";
    try
    {
    	// A missing or non-numeric tabId leaves TAB_ID unset but still forwards to
    	// "lhsContainers".
    	request.setAttribute("TAB_ID",Long.parseLong(request.getParameter("tabId")));
    	
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return mapping.findForward(forward);
  }

public ActionForward loadComponent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
{
	// This changes only when the provider reports data and the component has a MENU_NAME. An
	// exception before that point leaves it as "unavailable", and a generator failure resets it.
	String forward = "unavailable";
	String status = null;
	try
	{
		JSONObject params = new JSONObject(request.getParameter("params"));
		
		Long conId = Long.parseLong(params.getString("containerId"));
		JSONObject containerComponent = new LayoutBean(request).getContainerComponent(conId);
		
	  	if(containerComponent.length() != 0){
	  		String dataProvider = containerComponent.getString(LayoutConstants.DATA_PROVIDER_CLASS);
	  		if(containerComponent.has(LayoutConstants.COMPONENT_ID)){
	  			params.put("componentId", containerComponent.getLong(LayoutConstants.COMPONENT_ID));
	  		}
	  		// data provider and generator classes are configured per component
	  		Class classToInvoke = Class.forName(dataProvider);
	  		// The class needs an accessible no-argument constructor and must implement
	  		// ComponentDataProvider; otherwise the outer catch ends the handler without a STATUS
	  		// attribute.
	  		ComponentDataProvider componentDataProvider = (ComponentDataProvider) classToInvoke.newInstance();
	  		
	  		JSONObject dataModel = componentDataProvider.getDataModel(request, params);
	  		// Checked only after getDataModel, so the provider can settle availability while
	  		// loading.
	  		if(componentDataProvider.isDataAvailable()){
	  			if(containerComponent.has(LayoutConstants.MENU_NAME)){
	  				forward = containerComponent.getString(LayoutConstants.MENU_NAME);
	  			}
	  			
	  			if(containerComponent.has(LayoutConstants.GENERATOR_CLASS)){
		  			try{
		  				String generator = containerComponent.getString(LayoutConstants.GENERATOR_CLASS);
		  				classToInvoke = Class.forName(generator);
		  				ComponentGenerator componentGenerator = (ComponentGenerator) classToInvoke.newInstance();
		  				// Only the single-argument generate is called, so no resource bundles
		  				// reach the generator.
		  				JSONObject componentModel = componentGenerator.generate(dataModel);
		  		  		request.setAttribute("COMPONENT_MODEL",componentModel);
		  			}catch(Exception e){
		  				// The forward is reset even if MENU_NAME set it, but DATA_MODEL is still
		  				// stored below.
		  				forward = "unavailable";
		  				out.log(Level.INFO, "Error in Generating the Component!");
		  				status = "ads.home.layout.container.component_no_comp_avail";
		  			}
		  			
		  		}
	  			
	  			request.setAttribute("DATA_MODEL",dataModel);
	  		}else{
	  			status = "ads.home.layout.container.component_no_rep_avail";
	  		}
	  	}else{
	  		status = "ads.home.layout.container.component_no_comp_avail";
	  	}
		
		if(status != null){
			request.setAttribute("STATUS", status);
		}
		
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	return mapping.findForward(forward);
}



}
