/*
 * Turns a drop-down's stored server value into a label and value pair for display. The option text
 * comes from the first UI component, which must be a CustomSelectComponent.
 */
package com.calvodex.wsmfw.apf.templates.templatecomponent;

import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;
import com.calvodex.wsmfw.apf.templates.uicomponents.CustomSelectComponent;

import java.util.ArrayList;

import org.json.JSONObject;

public class DropDownComponent extends TemplateComponent
{
	public JSONObject getUIDisplayValue()
	{
		ArrayList<TemplateUIComponent> allLayoutList = getAllUIComponents();
		 
		 CustomSelectComponent customSelect = (CustomSelectComponent) allLayoutList.get(0);
		 
		 String displayValue = "";
		 // Each option whose value equals this.value overwrites displayValue, so the last match
		 // wins and no match leaves an empty string. A this.value that is not a String never
		 // matches.
		 for(Object selectField:customSelect.selectFields)
		 {
			 String serverValue = ((JSONObject)selectField).getString("value");
			 if(serverValue.equals(this.value))
			 {
				 displayValue = ((JSONObject) selectField).getString("text");
			 }
		 }
		 JSONObject compValue = new JSONObject();
			// A null or blank value yields an empty object.
			if((this.value != null) && !(this.value.toString().trim().length() == 0))
			{
				compValue.put("LABEL",this.label);
				compValue.put("VALUE",displayValue);
			}
		 	return compValue;
	}
}
