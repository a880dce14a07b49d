/*
 * Builds the UI value of an e-mail address field as a JSON object with NAME and DOMAIN keys,
 * filled from the layout's UI components according to their paramName.
 */
package com.calvodex.wsmfw.apf.templates.templatecomponent;

import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;

import java.util.ArrayList;

import org.json.JSONObject;

public class AddEmailAddrComponent extends TemplateComponent 
{

	protected Object getUIComponentValues(ArrayList<TemplateUIComponent> layoutList)
	{
		String name="";
		String domain="";
		
		JSONObject uiLogonName = null; 
		// Components named EMail and LogonName both fill NAME, so whichever comes later in
		// layoutList wins. Domain fills DOMAIN, other names are ignored, and any key with no
		// matching component stays an empty string.
		for(TemplateUIComponent templateUIComponent:layoutList)
    	{
			String paramName = templateUIComponent.paramName;
			if(paramName == null)
				continue;
    		if(paramName.equals("EMail"))
    		{
    			name= templateUIComponent.value;
    		}if(paramName.equals("LogonName"))
    		{
    			name= templateUIComponent.value;
    		}
    		else if(paramName.equals("Domain"))
    		{
    			domain= templateUIComponent.value;
    		}
    	}
		uiLogonName = new JSONObject();
		uiLogonName.put("NAME", name);
		uiLogonName.put("DOMAIN", domain);
		return uiLogonName;
	} 

}
