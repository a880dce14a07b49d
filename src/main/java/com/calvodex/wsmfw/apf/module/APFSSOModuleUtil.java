package com.calvodex.wsmfw.apf.module;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the SAML and OAuth SSO modules share: whether a module is set up for an app configuration
 * (APFAppConfigVsModule joined with APFModules.MODULE_NAME) and the attributes the configuration
 * sends in its responses (one row per attribute: APP_CONFIG_ID, ATTRIBUTE_NAME, ATTRIBUTE_TYPE
 * (ApplicationConstants.APFAppResponseAttributeType) and ATTRIBUTE_ID (the directory attribute
 * or naming format it takes its value from)).
 */
public class APFSSOModuleUtil
{
	public static boolean isModuleConfigured(Long appConfigId, String moduleName, boolean checkEnabled)
	{
		Object moduleId = DBUtil.getColumnValue("APFModules", "MODULE_ID", new Criteria(Column.getColumn("APFModules", "MODULE_NAME"), moduleName, QueryConstants.EQUAL));
		if (moduleId == null)
		{
			return false;
		}
		Criteria criteria = new Criteria(Column.getColumn("APFAppConfigVsModule", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("APFAppConfigVsModule", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
		if (checkEnabled)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("APFAppConfigVsModule", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
		}
		return DBUtil.getFirstRow("APFAppConfigVsModule", criteria) != null;
	}

	public static JSONArray getMappedAttributes(String tableName, Long appConfigId)
	{
		JSONArray attributes = new JSONArray();
		Iterator<Row> rows = DBUtil.getRows(tableName, new Criteria(Column.getColumn(tableName, "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
		while (rows.hasNext())
		{
			Row row = rows.next();
			JSONObject attribute = new JSONObject();
			attribute.put("ATTRIBUTE_NAME", row.get("ATTRIBUTE_NAME"));
			attribute.put("ATTRIBUTE_TYPE", row.get("ATTRIBUTE_TYPE"));
			attribute.put("ATTRIBUTE_ID", row.get("ATTRIBUTE_ID"));
			attributes.put(attribute);
		}
		return attributes;
	}

	public static void deleteMappedAttributes(String tableName, Long appConfigId) throws Exception
	{
		DBUtil.deleteRows(tableName, new Criteria(Column.getColumn(tableName, "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
	}

	public static void addMappedAttributes(String tableName, Long appConfigId, JSONArray attributes) throws Exception
	{
		for (int index = 0; index < attributes.length(); index++)
		{
			JSONObject attribute = attributes.getJSONObject(index);
			JSONObject row = new JSONObject();
			row.put("APP_CONFIG_ID", appConfigId);
			row.put("ATTRIBUTE_NAME", attribute.getString("ATTRIBUTE_NAME"));
			row.put("ATTRIBUTE_TYPE", attribute.getLong("ATTRIBUTE_TYPE"));
			row.put("ATTRIBUTE_ID", attribute.get("ATTRIBUTE_ID"));
			if (!DBUtil.addRow(tableName, row))
			{
				throw new Exception("Could not store the attribute " + attribute.getString("ATTRIBUTE_NAME"));
			}
		}
	}
}
