/*
 * Exports one incident's details as a single record: the incident JSON itself for PDF, or CSV text
 * of localized label and value pairs otherwise. getNextList chooses the format from type. The CSV
 * path builds on getIncidentDetailsForExport, which adds the ordered key list to the shared
 * profileDetails object.
 */
package com.calvodex.ads.fw.common.incident.export.handler;

import com.calvodex.ads.fw.common.export.itext.DefaultExportDataList;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncidentTabDetailsExportHandler extends DefaultExportDataList
{
	JSONObject profileDetails;
	String type;
	Locale locale;
	
	public IncidentTabDetailsExportHandler(JSONObject profileDetails, String type, Locale locale)
	{
		this.profileDetails = profileDetails;
		this.type = type;
		this.locale = locale;
	}

	@Override
	public JSONArray getNextList() throws Exception
	{
		JSONArray result = new JSONArray();
		// Any type other than "pdf", including a CSV type, takes the CSV branch.
		if (type.equals("pdf"))
		{
			result.put(getIncidentDetailsForExport());
		}
		else
		{
			result.put(getIncidentDetailsForExportCSV());
		}
		return result;
	}
	
	public JSONObject getIncidentDetailsForExportCSV() throws Exception
	{
		ADSResourceBundle resourceBundle = null;
		try
		{
			resourceBundle = I18N.getInstance().getBundle(locale);
		}
		catch (Exception e)
		{
			// Any failure to load the bundle is replaced by status code 1003.
			throw BaseStatusCode.getBaseStatusCode(1003);
		}
		StringBuilder data = new StringBuilder();
		JSONObject detailsObj = getIncidentDetailsForExport();
		JSONArray keyList = detailsObj.optJSONArray("INCIDENT_KEY_LIST");
		for(int i=0;i<keyList.length();i++)
		{
			String key = keyList.optString(i);
			data.append("\"");
			// Embedded quotes are doubled, so a value of He said "hi" is written as "He said
			// ""hi""". A key with no value in the details gives an empty value through optString.
			data.append(resourceBundle.getString(key).replace("\"", "\"\""));
			data.append("\", \"");
			data.append(detailsObj.optString(key).replace("\"", "\"\""));
			data.append("\"\n");
		}
		JSONObject result = new JSONObject();
		result.put("data", data);
		return result;
	}

	public JSONObject getIncidentDetailsForExport() throws Exception
	{
		// No copy is made: the key list is written into profileDetails itself, and it fixes the
		// CSV row order.
		JSONObject details = profileDetails;
		JSONArray keyList = new JSONArray();
		keyList.put("ads.incident.name");
		keyList.put("ads.incident.created_by");
		keyList.put("ads.incident.created_time");
		keyList.put("ads.incident.incident_assignee");
		keyList.put("ads.incident.incident_status");
		keyList.put("ads.incident.severity");
		keyList.put("ads.incident.age");
		keyList.put("ads.incident.closed_time");
		keyList.put("ads.incident.due_date");
		keyList.put("ads.incident.description");
		details.put("INCIDENT_KEY_LIST", keyList);
		
		return details;
	}

	@Override
	public boolean isDataFillCompleted()
	{
		// All data comes from the one getNextList call, so the fill is complete at once.
		return true;
	}
	
	@Override
	public long getTotalCount()
	{
		return 1;
	}
}
