/*
 * Builds the column definitions for the compliance custom table. It uses report view fields when
 * the structure request has a non-zero REPORT_ID, or criteria component fields when it instead has
 * a non-zero CRITERIA_COMPONENT_ID. Custom columns start at insertion index 2, and each field's
 * display name is looked up in the locale's resource bundle. Every built column is fixed,
 * unsortable and not exportable. getAllColumns offers the full report field list for the same
 * REPORT_ID.
 */
package com.calvodex.ads.fw.compliance.table.model;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.compliance.handler.ComplianceCriteriaHandler;
import com.calvodex.ads.fw.compliance.util.ComplianceReportFieldsUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.table.structure.BaseTableStructure;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceCustomTableStructureHandler extends BaseTableStructure 
{
	
	@Override
	protected Float getCustomColumnInsertionIndex() {
		// Custom column positions are this value plus the field's position. For example, three
		// fields get INDEX values 2.0, 3.0 and 4.0.
		return 2f;
	}
	
	protected JSONArray customizeColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws BaseStatusCode 
	{
		try {
			final ADSResourceBundle rb = I18N.getInstance().getBundle(tableIdentifier.getLocale());
			final JSONArray arr = new JSONArray();
			if (tableIdentifier.getCustomStructureRequest().has("REPORT_ID")) {
				Long reportID = tableIdentifier.getCustomStructureRequest()
						.optLong("REPORT_ID", 0);
				// If REPORT_ID is present but 0 or not numeric, optLong yields 0 and no columns
				// are produced.
				if (reportID != 0) {
					final JSONArray complianceReportViewFieldsArray = ComplianceReportFieldsUtil
							.getViewFields(tableIdentifier.getCustomStructureRequest());
					for (int fieldIndex = 0; fieldIndex < complianceReportViewFieldsArray.length(); fieldIndex++) {
						final JSONObject fieldJSON = complianceReportViewFieldsArray.getJSONObject(fieldIndex);
						final Long fieldID = fieldJSON.getLong("FIELD_ID");
						final JSONObject obj = new JSONObject();
						obj.put("COLUMNNAME", fieldJSON.getString("FIELD_NAME"));
						obj.put("FIELD_NAME", fieldJSON.getString("FIELD_NAME"));
						obj.put("FIELD_ID", fieldID);
						obj.put("CONFIG_ID", new Long(0));
						obj.put("COLUMN_DISPLAY_TYPE", "Fixed");
						obj.put("COLUMN_TABLENAME", "ComplianceTableData");
						obj.put("CUSTOMEXPRESSION", "{}");
						String displayName = fieldJSON.getString("DISPLAY_NAME");
						// DISPLAY_NAME holds a resource key, which is replaced by its text from
						// the locale's bundle.
						displayName = rb.getString(displayName);
						obj.put("DISPLAY_NAME", displayName);
						obj.put("INDEX", getCustomColumnInsertionIndex() + fieldIndex);
						obj.put("ISINDICATOR", 0);
						obj.put("ISSORTABLE", 0);
						obj.put("ISHTML", 1);
						obj.put("IS_PSEUDO", Boolean.FALSE);
						obj.put("IS_EXPORTABLE", Boolean.FALSE);
						arr.put(obj);
					}
				}
			}

			else if (tableIdentifier.getCustomStructureRequest().has("CRITERIA_COMPONENT_ID")) {
				// This branch is reached only when REPORT_ID is absent, so REPORT_ID takes
				// precedence if both keys are sent.
				final Long criteriaComponentId = tableIdentifier.getCustomStructureRequest()
						.optLong("CRITERIA_COMPONENT_ID", 0);
				if (criteriaComponentId != 0) {
					final JSONArray complianceAdditionalCriteriaFieldsArray = ComplianceCriteriaHandler.getInstance()
							.getCriteriaComponentTableFields(tableIdentifier.getCustomStructureRequest());
					for (int fieldIndex = 0; fieldIndex < complianceAdditionalCriteriaFieldsArray
							.length(); fieldIndex++) {
						final JSONObject fieldJSON = complianceAdditionalCriteriaFieldsArray.getJSONObject(fieldIndex);
						final Long fieldID = fieldJSON.getLong("CRITERIA_FIELD_ID");
						final JSONObject obj = new JSONObject();
						obj.put("COLUMNNAME", fieldJSON.getString("FIELD_NAME"));
						obj.put("FIELD_NAME", fieldJSON.getString("FIELD_NAME"));
						obj.put("FIELD_ID", fieldID);
						obj.put("CONFIG_ID", new Long(0));
						obj.put("COLUMN_DISPLAY_TYPE", "Fixed");
						obj.put("COLUMN_TABLENAME", "ComplianceTableData");
						obj.put("CUSTOMEXPRESSION", "{}");
						String displayName = fieldJSON.getString("DISPLAY_NAME");
						displayName = rb.getString(displayName);
						obj.put("DISPLAY_NAME", displayName);		
						// ID columns are hidden from the table
						if(fieldJSON.optBoolean("ID_COLUMN", false))
						{
							obj.put("CLASS","hidden");
							// A hidden column still uses up its fieldIndex. With fields [id,
							// name], the id column gets INDEX "-1" and the name column gets 3.0,
							// not 2.0.
							obj.put("INDEX","-1");
						}
						else
						{
							obj.put("INDEX", getCustomColumnInsertionIndex() + fieldIndex);
						}
						obj.put("ISINDICATOR", 0);
						obj.put("ISSORTABLE", 0);
						obj.put("IS_PSEUDO", Boolean.FALSE);
						obj.put("IS_EXPORTABLE", Boolean.FALSE);
						obj.put("IS_SEARCHABLE", fieldJSON.optBoolean("IS_SEARCHABLE", false));//no i18N
						arr.put(obj);
				}
			  }
			}
			// If neither key is present, an empty column array is returned.
			return arr;			
		} catch (Exception exp) {
			exp.printStackTrace();
			// Any failure while building columns, such as a missing FIELD_ID or DISPLAY_NAME, is
			// rethrown as status 7427.
			throw BaseStatusCode.getBaseStatusCode(7427);
		}

	}
	
	@Override
	protected JSONArray getAllColumns(TableUniqueIdentifier tableIdentifier, DataObject dobj)
			throws DataAccessException, BaseStatusCode, JSONException {
		JSONArray complianceReportViewFieldsArray = new JSONArray();
		// Only report requests have a full field list. Criteria component requests and a zero
		// REPORT_ID get an empty array.
		if (tableIdentifier.getCustomStructureRequest().has("REPORT_ID")) {
			Long reportID = tableIdentifier.getCustomStructureRequest()
					.optLong("REPORT_ID", 0);
			if (reportID != 0) {
				complianceReportViewFieldsArray = ComplianceReportFieldsUtil
						.getAllFields(tableIdentifier.getCustomStructureRequest());
			}
		}
		return complianceReportViewFieldsArray;
	}
}
