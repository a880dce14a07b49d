/*
 * Converts a country drop-down value between the component and the attribute map using the
 * ADSCountries table, whose rows carry columns C, CO and COUNTRY_CODE. getAttributeValue finds the
 * row whose C column matches the component value and copies each column to the attribute whose
 * ATTRIBUTE_TYPE asks for it. setAttributeValue goes the other way and stores an upper-cased code
 * in the component. When the incoming value is not two characters long, it first resolves a
 * country name to its C column.
 */
package com.calvodex.wsmfw.apf.templates.templatecomponent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.templates.APFTemplateComponentFields;
import com.calvodex.wsmfw.apf.templates.APFTemplateComponentInterface;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryComponent extends DropDownComponent implements APFTemplateComponentInterface
{

	@Override
	public HashMap<Long, Object> getAttributeValue(HashMap<Long, Object> attributeValueMap,String valueType) throws DataAccessException 
	{
		// countryCode is read for the requested value type and used in the lookup.
		String countryCode =  (String) getComponentValueType(valueType);
		Criteria criteria = new Criteria(Column.getColumn("ADSCountries", "C"), countryCode, 0);
		DataObject adsCountries = CommonUtil.getPersistenceLite().get("ADSCountries", criteria);
		// Only the first matching row is used. When no row matches, the map is returned unchanged.
		if(!adsCountries.isEmpty())
		{
			Row row  = adsCountries.getFirstRow("ADSCountries");
			ArrayList<JSONObject> appList = ((APFTemplateComponentFields) getTemplateComponentService().getTemplateComponentFields(this)).appList;
			for(JSONObject apps:appList)
			 {
				  JSONArray attributes = apps.getJSONArray("ATTRIBUTES");
				  for(Object attribute:attributes)
				  {
					  Long attributeId = ((JSONObject)attribute).getLong("ATTRIBUTE_ID");
					  // getString throws if an attribute has no ATTRIBUTE_TYPE, so every listed
					  // attribute must carry one on this path.
					  String attributeType = ((JSONObject)attribute).getString("ATTRIBUTE_TYPE");
					  // Types other than these three leave the map untouched for that attribute.
					  switch(attributeType)
					  {
					  case "COUNTRY_NAME":
						  attributeValueMap.put(attributeId, row.get("CO"));
						  break;
					  case "COUNRTY_TWO_DIGIT_CODE":
						   attributeValueMap.put(attributeId,row.get("C"));
						   break;
					  case "COUNTRY_CODE":
						   attributeValueMap.put(attributeId,row.get("COUNTRY_CODE"));
						   break;
					  default :
							  break;
					  }
					
					   
				  }
			}
		}

		return attributeValueMap;
	}

	@Override
	public void setAttributeValue(HashMap<Long, Object> attributeValueMap,String type) throws Exception
		{
		ArrayList<JSONObject> appList = ((APFTemplateComponentFields) getTemplateComponentService().getTemplateComponentFields(this)).appList;
			for (JSONObject apps : appList)
			{

				JSONArray attributes = apps.getJSONArray("ATTRIBUTES");
				
				for (Object attribute : attributes)
				{
					Long attributeId = ((JSONObject) attribute).getLong("ATTRIBUTE_ID");
					// optString returns an empty string when the type is missing, so such
					// attributes match neither branch below.
					String attributeType = ((JSONObject) attribute).optString("ATTRIBUTE_TYPE");
					Object value = attributeValueMap.get(attributeId);
					if ((value != null) && (!value.toString().isEmpty()))
					{
						if(attributeType != null && (attributeType.equals("COUNRTY_TWO_DIGIT_CODE")))
						{
							// Example: "in" is stored as "IN".
							String valueStr = String.valueOf(value).toUpperCase();
							updateComponentValue(type,valueStr);
							continue;
						}
						if (attributeType != null && attributeType.equals("COUNTRY_NAME"))
						{
							// A two-character value is taken to be a code already and is only
							// upper-cased. A longer name such as "India" is looked up by its CO
							// column and replaced by the C value. If no row matches, the name
							// itself is stored upper-cased.
							if(String.valueOf(value).length() != 2)
							{
								Criteria criteria = new Criteria(Column.getColumn("ADSCountries", "CO"), value, 0);
								DataObject adsCountries = CommonUtil.getPersistenceLite().get("ADSCountries", criteria);
								if(!adsCountries.isEmpty())
								{
									Row row  = adsCountries.getFirstRow("ADSCountries");
									value  = row.get("C");
								}
							}

							updateComponentValue(type,String.valueOf(value).toUpperCase());
						}
					}
				}
			}
		}
	
}
