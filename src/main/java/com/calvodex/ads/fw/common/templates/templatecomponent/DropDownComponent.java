/*
 * Turns a drop-down's stored value into its visible text by searching the options of the first UI
 * component, which is read as either a dynamic or a static drop-down.
 */
package com.calvodex.ads.fw.common.templates.templatecomponent;

import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;
import com.calvodex.ads.fw.common.templates.templateuicomponent.DropDownUIComponent;
import com.calvodex.ads.fw.common.templates.templateuicomponent.DynamicDropDownUIComponent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings ({ "unchecked", "rawtypes" })
public class DropDownComponent extends TemplateComponent
{
	@Override
	public JSONObject getUIDisplayValue ()
	{
		ArrayList<TemplateUIComponent> allLayoutList = getAllUIComponents();

		// Only the first UI component is consulted, so the list must be non-empty and that element
		// must be one of the two drop-down types.
		TemplateUIComponent templateComponentGroups = allLayoutList.get(0);
		String displayValue = "";
		JSONArray selectFields;
		if (templateComponentGroups instanceof DynamicDropDownUIComponent)
		{
			selectFields = ((DynamicDropDownUIComponent) templateComponentGroups).selectFields;
		}
		else
		{
			selectFields = ((DropDownUIComponent) templateComponentGroups).selectFields;
		}
		// Each option's "value" is checked and the last match supplies the text. With no match,
		// displayValue stays "".
		for (Object selectField : selectFields)
		{
			String serverValue = ((JSONObject) selectField).getString("value");
			// equals compares the option string against this.value as an Object, so a value that
			// is not a String never matches.
			if (serverValue.equals(this.value))
			{
				displayValue = ((JSONObject) selectField).getString("text");
			}
		}
		JSONObject compValue = new JSONObject();
		// A null or blank value returns an empty object with no LABEL.
		if (this.value != null && this.value.toString().trim().length() != 0)
		{
			compValue.put("LABEL", this.label);
			compValue.put("VALUE", displayValue);
		}
		return compValue;
	}

}
