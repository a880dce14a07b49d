/*
 * Holds a checkbox-plus-duration value as a JSON object with EnabledBox and Duration keys, and
 * maps it to the LITIGATION_HOLD_ENABLED and LITIGATION_HOLD_DURATION attributes.
 * fillComponentNativeValues loads native values and pushes them into the UI components only while
 * the component has no value or no EnabledBox yet. getUIComponentValues reads the UI back into the
 * same JSON shape. isModified compares two such objects key by key, while getAttributeValue and
 * setAttributeValue translate between that shape and the attribute map.
 */
package com.calvodex.wsmfw.apf.templates.templatecomponent;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;
import com.calvodex.wsmfw.apf.templates.APFTemplateComponentFields;
import com.calvodex.wsmfw.apf.templates.APFTemplateComponentInterface;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomCheckBoxComponent extends TemplateComponent implements APFTemplateComponentInterface
{
	/**
	 * nativeValue is recorded on every call, but a current value with a non-empty EnabledBox is
	 * kept and not overwritten by native data. this.value is cast to JSONObject, so whenever it is
	 * non-null it must hold one.
	 */
	@Override
	public void fillComponentNativeValues(Object value) throws DataAccessException
	{
		nativeValue = value;
		if(this.value == null)
		{
			fillUIComponentValues(value);
			templateValue = value;
		}
		else
		{
			JSONObject checkBoxValue = (JSONObject) this.value;
			if(!checkBoxValue.has("EnabledBox") || checkBoxValue.getString("EnabledBox").equals(""))
			{
				fillUIComponentValues(value);
				templateValue = value;
			}
		}
	}

	/**
	 * A null value returns before this.value changes. Otherwise it becomes the current value, and
	 * each UI component named EnabledBox or Duration receives the matching key, or null when that
	 * key is absent.
	 */
	@Override
	public void fillUIComponentValues(Object value)
	{
		ArrayList<TemplateUIComponent> allLayoutList = getAllUIComponents();
		JSONObject checkBoxValue = (JSONObject) value;
		if(checkBoxValue == null)
			return;
		this.value = value;
		
		String enabledBox = checkBoxValue.optString("EnabledBox", null);
		String duration = checkBoxValue.optString("Duration", null);
		
		for(TemplateUIComponent templateUIComponent:allLayoutList)
    	{
			String paramName = templateUIComponent.paramName;
			if(paramName == null)
				continue;
    		if(paramName.equals("EnabledBox"))
    		{
    			templateUIComponent.setValue(enabledBox);
    		}
    		else if(paramName.equals("Duration"))
    		{
    			
    			templateUIComponent.setValue(duration);
    		}
    	}
	}
	
	/**
	 * A key with no matching UI component stays an empty string. The result is also stored as
	 * this.value, so reading the UI replaces the component's current value.
	 */
	protected Object getUIComponentValues(ArrayList<TemplateUIComponent> layoutList)
	{
		String enabledBox = "";
		String duration = "";
		JSONObject uiCustomCheckboxComp  = null;
		for(TemplateUIComponent templateUIComponent:layoutList)
    	{
			String paramName = templateUIComponent.paramName;
			if(paramName == null)
				continue;
    		if(paramName.equals("EnabledBox"))
    		{
    			enabledBox= templateUIComponent.value;
    		}
    		else if(paramName.equals("Duration"))
    		{
    			duration= templateUIComponent.value;
    		}
    	}
		uiCustomCheckboxComp = new JSONObject();
		uiCustomCheckboxComp.put("EnabledBox", enabledBox);
		uiCustomCheckboxComp.put("Duration", duration);
		value = uiCustomCheckboxComp;
		 return  uiCustomCheckboxComp;
	} 
	
	/**
	 * With no native value, the result is modified only when the new value has a non-empty
	 * EnabledBox. A null new value against a native value counts as modified. Otherwise any text
	 * difference in EnabledBox or Duration counts, with missing keys read as empty. The new value
	 * must be a JSONObject, while the native one is reparsed from its string form.
	 */
	@Override
	public boolean isModified(Object attributeValue, Object nativeValue)
	{
		JSONObject attributeCheckBox = (JSONObject) attributeValue;
    	JSONObject nativeCheckBox = null;
    	if(nativeValue != null)
    		nativeCheckBox = new JSONObject(nativeValue.toString());
    	if(nativeValue == null)
    	{
    		if(attributeValue != null && !(attributeCheckBox.optString("EnabledBox", "").equals("")))
    			return true;
    		else
    			return false;
    	}
    	if(attributeValue != null)
    	{
    		boolean isEnabledBoxChanged = !(attributeCheckBox.optString("EnabledBox", "").equals(nativeCheckBox.optString("EnabledBox", "")));
        	boolean isDurationChanged = !(attributeCheckBox.optString("Duration", "").equals(nativeCheckBox.optString("Duration", "")));
        	if(isEnabledBoxChanged || isDurationChanged)
        		return true;
        	else
        		return false;
    	}
    	else
    		return true;
	}

	@Override
	public HashMap<Long, Object> getAttributeValue(HashMap<Long, Object> attributeValueMap, String valueType) throws DataAccessException
	{
		ArrayList<JSONObject> appList = ((APFTemplateComponentFields) getTemplateComponentService().getTemplateComponentFields(this)).appList;
		// This value is cast to JSONObject in both cases below, so it must be one whenever either
		// attribute type is listed.
		Object value = getComponentValueType(valueType);
		for(JSONObject apps:appList)
		 {
			  JSONArray attributes = apps.getJSONArray("ATTRIBUTES");
			  for(Object attribute:attributes)
			  {
				  Long attributeId = ((JSONObject)attribute).getLong("ATTRIBUTE_ID");
				  String attributeType = ((JSONObject)attribute).getString("ATTRIBUTE_TYPE");
				  
				  switch (attributeType) {
					case "LITIGATION_HOLD_ENABLED": 
						// Boolean.parseBoolean is true only for "true", ignoring case, so any
						// other text or a missing key writes nothing instead of false.
						boolean litigationHoldEnabled = Boolean.parseBoolean(((JSONObject)value).optString("EnabledBox")); 
					    if(litigationHoldEnabled) //Sending status only when litigation hold is enabled
							attributeValueMap.put(attributeId, true);
						break;
					case "LITIGATION_HOLD_DURATION": 
						String duration = ((JSONObject)value).optString("Duration", null);
						// StringUtils.isNumeric accepts only digits, so "30" becomes 30 while "",
						// null or "-1" write nothing. A digit string too long for an int makes
						// Integer.parseInt throw.
						if(StringUtils.isNumeric(duration))
							attributeValueMap.put(attributeId, Integer.parseInt(duration));
						break;
					default:
						break;
				   }
			   }
		  }
		return attributeValueMap;
	}

	@Override
	public void setAttributeValue(HashMap<Long, Object> attributeValueMap, String type) throws Exception
	{
		ArrayList<JSONObject> appList = ((APFTemplateComponentFields) getTemplateComponentService().getTemplateComponentFields(this)).appList;
		for(JSONObject apps:appList)
		 {
			  // Each app gets a fresh object and its own updateComponentValue call, carrying only
			  // that app's keys. An absent map entry leaves its key out, because JSONObject.put
			  // with null removes the key.
			  JSONObject value = new JSONObject();
			  
			 JSONArray attributes = apps.getJSONArray("ATTRIBUTES");
			 for(Object attribute:attributes)
			 {
				  Long attributeId = ((JSONObject)attribute).getLong("ATTRIBUTE_ID");
				  String attributeType = ((JSONObject)attribute).getString("ATTRIBUTE_TYPE");
				  if(attributeType.equals("LITIGATION_HOLD_ENABLED"))
				  {
					  value.put("EnabledBox", attributeValueMap.get(attributeId));
				  }
				  else if(attributeType.equals("LITIGATION_HOLD_DURATION"))
				  {
					  value.put("Duration", attributeValueMap.get(attributeId));
				  }
			 }
			 updateComponentValue(type, value);
		 }
	}

}
