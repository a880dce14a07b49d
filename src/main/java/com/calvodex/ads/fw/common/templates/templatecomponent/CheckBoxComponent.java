/*
 * Treats a template field as a boolean checkbox. Values are normalised with Boolean.parseBoolean
 * before they reach the base class, null compares as false, and the display value is a resource
 * key for true or false.
 */
package com.calvodex.ads.fw.common.templates.templatecomponent;

import com.calvodex.ads.fw.common.templates.TemplateComponent;

import org.json.JSONObject;

@SuppressWarnings ("unchecked")
public class CheckBoxComponent extends TemplateComponent
{
	@Override
	public Boolean isUserValue ()
	{
		// The answer is computed once and cached in isUserValue. An unchecked box (null or
		// "false") is never a user value; any other value defers to the base comparison with
		// toClientValue.
		if (isUserValue == null)
		{
			if (value == null || value.equals("false"))
			{
				isUserValue = false;
			}
			else
			{
				isUserValue = isUserChangedValue(value, toClientValue);
			}
		}
		return isUserValue;
	}

	@Override
	public void fillUIComponentValues (Object value) throws Exception
	{
		if (value != null)
		{
			// A null value skips filling and leaves the inputs untouched.
			super.fillUIComponentValues(Boolean.parseBoolean(value.toString()));
		}
	}

	@Override
	public boolean isModified (Object attributeValue, Object nativeValue)
	{
		boolean value1 = false;
		boolean value2 = false;
		if (attributeValue != null)
		{
			value1 = Boolean.parseBoolean(attributeValue.toString());
		}
		if (nativeValue != null)
		{
			value2 = Boolean.parseBoolean(nativeValue.toString());
		}
		// parseBoolean ignores case, so null against "false" is unchanged, while "TRUE" against
		// null is modified.
		return (value1 != value2);
	}

	@Override
	public JSONObject getUIDisplayValue ()
	{
		// This expects a String value. equalsIgnoreCase maps "TRUE" to the true key as well.
		String componentValue = (String) value;
		JSONObject compValue = new JSONObject();
		compValue.put("LABEL",label);
		if(componentValue.equalsIgnoreCase("true"))
		{
			compValue.put("VALUE", "ads.template.component.common.text.true");
		}
		else
		{
			compValue.put("VALUE", "ads.template.component.common.text.false");
		}
		return  compValue;
	}

}
