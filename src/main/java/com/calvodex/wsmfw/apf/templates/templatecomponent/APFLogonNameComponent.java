/*
 * Maps a logon name between a component value holding NAME and DOMAIN and the attribute map keyed
 * by attribute id, covering every attribute listed under ATTRIBUTES of each app in the component's
 * appList. setAttributeValue splits a stored value at its last "@" into NAME and DOMAIN and pushes
 * the result into the component through updateComponentValue. getAttributeValue joins the two
 * parts back with "@" and writes the result to the listed attributes. Attributes typed
 * MAIL_NICK_NAME are skipped on the way in and receive only the NAME part on the way out. Bulk
 * setting reuses the single-value path unchanged.
 */
package com.calvodex.wsmfw.apf.templates.templatecomponent;

import com.calvodex.ads.fw.common.templates.templatecomponent.LogonNameComponent;
import com.calvodex.wsmfw.apf.templates.APFTemplateComponentFields;
import com.calvodex.wsmfw.apf.templates.APFTemplateComponentInterface;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFLogonNameComponent extends LogonNameComponent implements APFTemplateComponentInterface
{

	@Override
	public void setAttributeValue(HashMap<Long, Object> attributeValueMap, String type) throws Exception
	{
		// updateComponentValue is called once for each attribute that has a non-null value and is
		// not of type MAIL_NICK_NAME.
		ArrayList<JSONObject> appList = ((APFTemplateComponentFields) getTemplateComponentService().getTemplateComponentFields(this)).appList;
		for (JSONObject apps : appList)
		{
			JSONArray attributes = apps.getJSONArray("ATTRIBUTES");
			for (Object attribute : attributes)
			{
				Long attributeId = ((JSONObject) attribute).getLong("ATTRIBUTE_ID");
				// An attribute id that is missing from the map yields null, and that attribute is
				// skipped.
				Object value = attributeValueMap.get(attributeId);
                 if(value != null)
                 {
                	 if(((JSONObject) attribute).has("ATTRIBUTE_TYPE"))
                	 {
                		 String attributeType = (String) ((JSONObject) attribute).get("ATTRIBUTE_TYPE");
                		 if(attributeType.equals("MAIL_NICK_NAME"))
                			 continue;
                	 }
                	 
                		 JSONObject uiLogonName = new JSONObject();
                     // The split uses the last "@", so "a@b@corp" becomes NAME "a@b" and DOMAIN
                     // "corp". The value is cast to String, so a value of any other type throws
                     // ClassCastException here.
                     int lastIndex = ((String) value).lastIndexOf("@");
                     // With no "@" only NAME is set, and DOMAIN is left out of the object
                     // entirely.
                     if(lastIndex == -1)
                     {
                    	uiLogonName.put("NAME",value);
                    	updateComponentValue(type, uiLogonName);
                    	continue;
                     }
                 	 String name = ((String) value).substring(0,lastIndex);
                 	 String domain = ((String) value).substring(lastIndex + 1);
                     uiLogonName.put("NAME", name);                     
                     uiLogonName.put("DOMAIN", domain);
                     updateComponentValue(type, uiLogonName);
                 }
			
			}
		}

	}

	@Override
	public HashMap<Long, Object> getAttributeValue(HashMap<Long, Object> attributeValueMap,String valueType) throws Exception
	{
		Object compValue = getComponentValueType(valueType);
		// The value is reparsed from its string form, so either a stored JSONObject or its JSON
		// text is accepted.
		JSONObject componentValue = (compValue != null) ? new JSONObject(compValue.toString()) : null;
		String attributeValue = null;
		if(componentValue != null)
		{
			attributeValue = componentValue.optString("NAME", null);
			if(componentValue.has("DOMAIN") && !(componentValue.get("DOMAIN").toString().isEmpty()))
			{

				if(attributeValue != null && (!attributeValue.isEmpty()))
				{
					attributeValue += "@"+componentValue.get("DOMAIN");
				}
				else
				{
					attributeValue = "@" + componentValue.get("DOMAIN");
				}
			}
			
		}
	
		 ArrayList<JSONObject> appList = ((APFTemplateComponentFields) getTemplateComponentService().getTemplateComponentFields(this)).appList;
		 for(JSONObject apps:appList)
		 {
			  JSONArray attributes = apps.getJSONArray("ATTRIBUTES");
			  for(Object attribute:attributes)
			  {
				  Long attributeId = ((JSONObject)attribute).getLong("ATTRIBUTE_ID");
				  JSONObject attributeObject = (JSONObject) attribute;
                  if(attributeObject.has("ATTRIBUTE_TYPE"))
                  {
                	  String attributeType = attributeObject.optString("ATTRIBUTE_TYPE");
                	  if(attributeType.equals("MAIL_NICK_NAME"))
                	  {
                		  // MAIL_NICK_NAME attributes get the bare NAME, or an empty string when
                		  // there is no component value or no NAME.
                		  attributeValueMap.put(attributeId, (componentValue != null) ? componentValue.optString("NAME", "") : "");
                		  continue;
                	  }
                  }
                  // Every other attribute gets the joined value, which is null when the component
                  // has no value.
                  attributeValueMap.put(attributeId, attributeValue);
				  
			  }
		 }
		
		return attributeValueMap;
	}

	@Override
	public void setBulkAttributeValue(HashMap<Long, Object> attributeValueMap, String type) throws Exception {
		setAttributeValue(attributeValueMap, type);
		
	}
}
