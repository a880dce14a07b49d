/*
 * Builds column definitions for compliance tables on top of ClientTableStructureProviderImpl. For
 * a report request with a nonzero REPORT_ID, each view field from ComplianceReportFieldsUtil
 * becomes a fixed, non-sortable, non-exportable ComplianceTableData column. Its display name is
 * localized, and ComplianceHandler adds product details. For a criteria-component request, the
 * fields come from ComplianceCriteriaHandler instead, and ID columns are hidden. Column positions
 * start at the insertion index 2 and step by one per field. getAllColumns returns every report
 * field for report requests and an empty array otherwise.
 */
package com.calvodex.ads.fw.common.compliance.reporter.table.model;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceCriteriaHandler;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceReportFieldsUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureProviderImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceCustomTableStructureHandler extends ClientTableStructureProviderImpl
{
	private static final Logger LOGGER = Logger.getLogger(ComplianceCustomTableStructureHandler.class.getName());
	@Override
	protected Float getCustomColumnInsertionIndex()
	{
		// Base position for custom columns: field i gets 2 + i, so the fourth field (index 3) gets
		// 5.0.
		return 2f;
	}
	
	@Override
	protected JSONArray customizeColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws BaseStatusCode
	{
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle(tableIdentifier.getLocale());
			JSONArray arr = new JSONArray();
			// REPORT_ID is checked first, so a request carrying both keys is treated as a report.
			// A REPORT_ID of 0 yields an empty array.
			if (tableIdentifier.getCustomStructureRequest().has("REPORT_ID"))
			{
				Long reportID = tableIdentifier.getCustomStructureRequest().optLong("REPORT_ID",0);
				if (reportID != 0)
				{
					JSONArray complianceReportViewFieldsArray = ComplianceReportFieldsUtil.getViewFields(tableIdentifier.getCustomStructureRequest());
					// PRODUCT_ID is read from the main request, not from the custom structure
					// request. getLong throws if it is absent, which ends as status 7427.
					long productId = tableIdentifier.getRequest().getLong("PRODUCT_ID");
					for (int fieldIndex = 0; fieldIndex < complianceReportViewFieldsArray.length(); fieldIndex++)
					{
						JSONObject fieldJSON = complianceReportViewFieldsArray.getJSONObject(fieldIndex);
						Long fieldID = fieldJSON.getLong("FIELD_ID");
						JSONObject obj = new JSONObject();
						obj.put("COLUMNNAME", fieldJSON.optString("FIELD_NAME", null));
						obj.put("FIELD_ID", fieldID);
						obj.put("CONFIG_ID", fieldID);
						obj.put("COLUMN_DISPLAY_TYPE", "Fixed");
						obj.put("COLUMN_TABLENAME", "ComplianceTableData");
						obj.put("CUSTOMEXPRESSION", new JSONObject().toString());
						String displayName = fieldJSON.optString("DISPLAY_NAME", null);
						// DISPLAY_NAME holds a resource-bundle key, which rb turns into text for
						// the table's locale.
						displayName = rb.getString(displayName);
						obj.put("DISPLAY_NAME", displayName);
						Float index = getCustomColumnInsertionIndex() + Integer.valueOf(fieldIndex).floatValue();
						obj.put("INDEX", index);
						obj.put("ISINDICATOR", 0);
						obj.put("ISSORTABLE", 0);
						obj.put("ISHTML", 0);
						obj.put("IS_PSEUDO", false);
						obj.put("IS_EXPORTABLE", false);

						// The filled column object is handed to ComplianceHandler for
						// product-specific additions before it joins the result.
						ComplianceHandler.addAdditionalFieldDetails(productId, obj);

						arr.put(obj);
					}
				}
			}
			else if (tableIdentifier.getCustomStructureRequest().has("CRITERIA_COMPONENT_ID"))
			{
				Long criteriaComponentId = tableIdentifier.getCustomStructureRequest().optLong("CRITERIA_COMPONENT_ID",0);
				if (criteriaComponentId != 0)
				{
					JSONArray complianceAdditionalCriteriaFieldsArray = ComplianceCriteriaHandler.getInstance().getCriteriaComponentTableFields(tableIdentifier.getCustomStructureRequest());
					for (int fieldIndex = 0; fieldIndex < complianceAdditionalCriteriaFieldsArray.length(); fieldIndex++)
					{
						JSONObject fieldJSON = complianceAdditionalCriteriaFieldsArray.getJSONObject(fieldIndex);
						Long fieldID = fieldJSON.getLong("CRITERIA_FIELD_ID");
						JSONObject obj = new JSONObject();
						obj.put("COLUMNNAME", fieldJSON.optString("FIELD_NAME", null));
						obj.put("FIELD_ID", fieldID);
						obj.put("CONFIG_ID", fieldID);
						obj.put("COLUMN_DISPLAY_TYPE", "Fixed");
						obj.put("COLUMN_TABLENAME", "ComplianceTableData");
						obj.put("CUSTOMEXPRESSION", new JSONObject().toString());
						String displayName = fieldJSON.optString("DISPLAY_NAME", null);
						displayName = rb.getString(displayName);
						obj.put("DISPLAY_NAME", displayName);
						// ID columns are hidden and get INDEX "-1" as a string, while other
						// columns get a float. The loop position still counts for hidden fields:
						// if field 0 is an ID column, field 1 gets 2 + 1 = 3.0, not 2.0.
						if(fieldJSON.optBoolean("ID_COLUMN",false))
						{
							obj.put("CLASS", "hidden");
							obj.put("INDEX", "-1");
						}
						else
						{
							Float index = getCustomColumnInsertionIndex() + Integer.valueOf(fieldIndex).floatValue();
							obj.put("INDEX", index);
						}
						obj.put("ISINDICATOR", 0);
						obj.put("ISSORTABLE", 0);
						obj.put("IS_PSEUDO", false);
						obj.put("IS_EXPORTABLE", false);
						// Only criteria columns carry IS_SEARCHABLE. Only report columns carry
						// ISHTML and product details.
						obj.put("IS_SEARCHABLE",fieldJSON.optBoolean("IS_SEARCHABLE",false)); 
						arr.put(obj);
					}
				}
			}
			return arr;
		}
		catch (Exception exp)
		{
			LOGGER.log(Level.SEVERE, "Exception in customizing column definition" , exp);
			// Any exception raised while building the columns is logged and rethrown as status
			// code 7427.
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	@Override
	protected JSONArray getAllColumns(TableUniqueIdentifier tableIdentifier, DataObject dobj) throws DataAccessException, BaseStatusCode, JSONException
	{
		JSONArray complianceReportViewFieldsArray = new JSONArray();
		// Criteria-component requests get an empty array here, and unlike
		// customizeColumnDefinition, exceptions propagate unchanged.
		if (tableIdentifier.getCustomStructureRequest().has("REPORT_ID"))
		{
			Long reportID = tableIdentifier.getCustomStructureRequest().optLong("REPORT_ID",0);
			if (reportID != 0)
			{
				complianceReportViewFieldsArray = ComplianceReportFieldsUtil.getAllFields(tableIdentifier.getCustomStructureRequest());
			}
		}
		return complianceReportViewFieldsArray;
	}
}
