/*
 * Reads and writes the single ADS mail settings row through the persistence layer. Only the first
 * row of ADSMailSettings is used. Errors are printed rather than thrown.
 */
package com.calvodex.ads.fw.mail;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MailHandler
{
	
	public static JSONObject getMailSettings()
	{
		JSONObject mailSettings = new JSONObject();
		try
		{
			// An empty table gives an empty object, and null columns are left out. MailAction then
			// falls back to defaults for optional keys, or throws for required ones.
			DataObject dO = CommonUtil.getPersistence().get("ADSMailSettings",(Criteria)null);
			if(!dO.isEmpty())
			{
				Row row = dO.getFirstRow("ADSMailSettings");
				List<String> columns = row.getColumns();
				for(String col:columns)
				{
					if(row.get(col) != null)
					{
						mailSettings.put(col,row.get(col));
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return mailSettings;
	}
	
	/**
	 * Only columns with a request parameter of the same name are changed. Each value is converted
	 * to its column type before the update. No row is created when the table is empty.
	 */
	public static void setMailSettings(HttpServletRequest request)
	{
		try
		{
			DataObject dO = CommonUtil.getPersistence().get("ADSMailSettings",(Criteria)null);
			if(!dO.isEmpty())
			{
				Row row = dO.getFirstRow("ADSMailSettings");
				List<String> columns = row.getColumns();
				for(String col:columns)
				{
					if(request.getParameter(col) != null)
					{
						row.set(col,MetaDataUtil.convert(request.getParameter(col), row.getColumnType(col)));
					}
				}
				dO.updateRow(row);
				CommonUtil.getPersistence().update(dO);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
