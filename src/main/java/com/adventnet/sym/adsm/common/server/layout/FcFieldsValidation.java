/*
 * Carries the validation options for one layout field: a numbers-only flag and a list of format
 * strings. An instance can be built from JSON and written back to JSON in the same shape. It can
 * also be stored as a FcFieldValidationMenuItem row tied to the field's LAYOUT_FIELD_ID.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcFieldsValidation implements FcLayoutRhsConstants,FcLayoutConstants
{
	private boolean isNumbers = false;
	private ArrayList <String> format = null;

	public FcFieldsValidation()
	{

	}

	public FcFieldsValidation(JSONObject jsonObject)
	{
		try
		{
			// Read before format is created, so JSON lacking isNumbers leaves isNumbers false and
			// format null after the caught exception.
			isNumbers = jsonObject.getBoolean("isNumbers");
			format = new ArrayList <String> ();
			// Without a format key the list stays empty rather than null.
			if(jsonObject.has("format"))
			{
				JSONArray formatArrTemp = jsonObject.getJSONArray("format");
				int length = formatArrTemp != null ? formatArrTemp.length(): 0;
				for(int i =0; i < length; i++)
				{
					format.add(formatArrTemp.getString(i));
				}
			}
		}
		catch (Exception e)
	      {
	         e.printStackTrace();
	      }
	}

	public JSONObject serializeToJSONObject()
	{
		JSONObject fcvalidationJsonObj = new JSONObject();
		try
		{
			fcvalidationJsonObj.put("isNumbers", isNumbers);

			JSONArray formatJsonArr = new JSONArray();
			if(format != null)
			{
				for(int j = 0,length = format.size(); j < length; j++)
				{
					formatJsonArr.put(format.get(j));
				}
			}
			fcvalidationJsonObj.put("format",formatJsonArr);
		}
		catch (Exception e)
	      {
	         e.printStackTrace();
	      }
		return fcvalidationJsonObj;
	}

	public void addRow(Row fcFieldRow,DataObject dataObj)throws DataAccessException
	{
		Row r=new Row("FcFieldValidationMenuItem");
		r.set("LAYOUT_FIELD_ID",fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("IS_NUMBERS",isNumbers);
		// Stores the list's toString text, so a list holding a and b is saved as [a, b].
		r.set("FORMAT",format.toString());
		dataObj.addRow(r);
	}

	public boolean getIsNumbers()
	{
		return isNumbers;
	}

	public ArrayList <String> getFormat()
	{
		return format;
	}

	public void setFormat(ArrayList <String> format)
	{
		this.format = format;
	}

	public void setIsNumbers(Boolean isNumbers)
	{
		this.isNumbers = isNumbers;
	}
}
