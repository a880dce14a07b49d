/*
 * Reads and saves which fields a compliance report shows, and in what order, using the
 * ComplianceReportVsFields mapping table joined to ADSFields. saveViewFields takes the visible
 * mapping IDs in display order and marks them visible with ORDER 1, 2 and so on. It hides the
 * report's other mappings, writes the changes and drops the cached client table structure.
 * getFields, behind getViewFields and getAllFields, returns each mapping as JSON whose FIELD_ID
 * carries the MAP_ID that saveViewFields expects back. Errors are logged and yield false or an
 * empty or partial array.
 */
package com.calvodex.ads.fw.common.compliance.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceReportFieldsUtil
{
	private static Logger logger = Logger.getLogger(ComplianceReportFieldsUtil.class.getName());

	public static boolean saveViewFields(JSONObject fieldsJSON, Locale inLocale)
	{
		// Stays false unless the update is written, so a missing or zero REPORT_ID, a missing or
		// empty VISIBLE array, or any exception all return false.
		boolean status = false;
		TableUniqueIdentifier tableUniqueIdentifier = new TableUniqueIdentifier(fieldsJSON ,inLocale);

		if (fieldsJSON.has("REPORT_ID") && tableUniqueIdentifier != null)
		{
			// optLong gives 0 when the value is not numeric, which the next check rejects.
			Long reportID = fieldsJSON.optLong("REPORT_ID");

			if (reportID != 0 && fieldsJSON.has("VISIBLE"))
			{
				try
				{
					JSONArray fieldsJSONArray = fieldsJSON.getJSONArray("VISIBLE");
					if(fieldsJSONArray.length()>0)
					{
						Criteria fieldCriteria = new Criteria(Column.getColumn("ComplianceReportVsFields", "REPORT_ID"), reportID, QueryConstants.EQUAL);
						Long[] fieldsArray = new Long[fieldsJSONArray.length()];
						// Loads every mapping row of the report once; the lookups and row updates
						// below work on this in-memory object until the single update call.
						DataObject fieldsDO = ObjectFactory.getInstance().getDBAdapter().getCachedWritePersistence().get("ComplianceReportVsFields", fieldCriteria);
						for (int i = 0; i < fieldsJSONArray.length(); i++)
						{
							Long fieldID = fieldsJSONArray.getLong(i);
							// Order follows array position starting at 1; e.g. VISIBLE [7, 3]
							// gives mapping 7 ORDER 1 and mapping 3 ORDER 2.
							Integer order = (i + 1);
							fieldsArray[i] = fieldID;
							Row fieldRow = fieldsDO.getRow("ComplianceReportVsFields", new Criteria(Column.getColumn("ComplianceReportVsFields", "MAP_ID"), fieldID, QueryConstants.EQUAL));
							// IDs matching no mapping of this report are skipped, but they still
							// take an order slot and stay in the exclusion list.
							if (fieldRow != null)
							{
								fieldRow.set("IS_VIEW_FIELD", true);
								fieldRow.set("ORDER", order);
								fieldsDO.updateRow(fieldRow);
							}
						}
						// Fields not in the visible list are hidden and moved to the end
						Iterator iterator = fieldsDO.getRows("ComplianceReportVsFields", new Criteria(Column.getColumn("ComplianceReportVsFields", "MAP_ID"), fieldsArray, QueryConstants.NOT_IN));
						while (iterator.hasNext())
						{
							Row fieldRow = (Row) iterator.next();
							if (fieldRow != null)
							{
								fieldRow.set("IS_VIEW_FIELD", false);
								// 100 sorts hidden fields after the visible ones as long as fewer
								// than 100 are visible.
								fieldRow.set("ORDER", 100);
								fieldsDO.updateRow(fieldRow);
							}
						}
						// All changes are persisted in one call, and only after that succeeds is
						// the cached client table structure for this identifier removed.
						ObjectFactory.getInstance().getDBAdapter().getCachedWritePersistence().update(fieldsDO);
						ClientTableStructureHandler.removeTableStructureFromCache(tableUniqueIdentifier);
						status = true;
					}
				}
				catch (Exception e)
				{
					logger.log(Level.INFO, "Exception in saving View Fields", e);
				}
			}
		}
		return status;
	}

	public static JSONArray getViewFields(JSONObject reqJSON)
	{
		return getFields(reqJSON, true);
	}

	public static JSONArray getAllFields(JSONObject reqJSON)
	{
		return getFields(reqJSON, false);
	}

	/**
	 * Reduces the view fields to their FIELD_NAME strings in the same order; a JSON error prints
	 * the trace and returns the names gathered so far.
	 */
	public static JSONArray getViewFieldsArray(JSONObject reqJSON){
	  JSONArray viewFields = getViewFields(reqJSON);
	  JSONArray viewFieldsArray = new JSONArray();
	  try {
      for (int i = 0; i < viewFields.length(); i++) {
        JSONObject viewFieldObject = viewFields.getJSONObject(i);
        viewFieldsArray.put(viewFieldObject.getString("FIELD_NAME"));
      }
    }catch (JSONException e) {
      e.printStackTrace();
    }
    return viewFieldsArray;
	}

	public static JSONArray getFields (JSONObject reqJSON, boolean getViewField)
	{
		ADSResourceBundle rb = null;
		try
		{
			// A failed lookup leaves rb null, and display names are then returned as stored
			// instead of translated.
			rb = I18N.getInstance().getBundle(I18NUtil.getDefaultLocale());
		}
		catch (Exception ex)
		{
			logger.log(Level.FINE, "Exception in getting resource bundle", ex);
		}

		JSONArray allFieldJSON = new JSONArray();
		if (reqJSON.has("REPORT_ID"))
		{
			Long reportID = reqJSON.optLong("REPORT_ID");

			if (reportID != 0)
			{
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSFields"));

				// The inner join keeps only mappings whose ADSFIELD_ID matches an ADSFields row.
				selectQuery.addJoin(new Join("ADSFields", "ComplianceReportVsFields", new String[]{"FIELD_ID"}, new String[]{"ADSFIELD_ID"}, Join.INNER_JOIN));
				selectQuery.addSelectColumn(Column.getColumn(null, "*"));

				Criteria viewFieldCriteria = new Criteria(Column.getColumn("ComplianceReportVsFields", "REPORT_ID"), reportID, QueryConstants.EQUAL);
				if (getViewField)
				{
					// For view fields only mappings flagged visible are kept; getAllFields returns
					// hidden ones too.
					viewFieldCriteria = viewFieldCriteria.and(new Criteria(Column.getColumn("ComplianceReportVsFields", "IS_VIEW_FIELD"), true, QueryConstants.EQUAL));
				}

				selectQuery.setCriteria(viewFieldCriteria);
				// Sorted ascending on ORDER, so view fields come back in the order saveViewFields
				// assigned.
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("ComplianceReportVsFields", "ORDER"), true));

				DataObject reportFieldDO = null;
				try
				{
					reportFieldDO = ObjectFactory.getInstance().getDBAdapter().getCachedReadPersistence().get(selectQuery);
					if (reportFieldDO != null && reportFieldDO.containsTable("ComplianceReportVsFields"))
					{
						Iterator reportFieldRows = reportFieldDO.getRows("ComplianceReportVsFields");
						while (reportFieldRows.hasNext())
						{
							Row reportFieldRow = (Row) reportFieldRows.next();
							// The mapping's field ID locates the joined ADSFields row, which
							// supplies the internal field NAME.
							Long fieldId = (Long) reportFieldRow.get("ADSFIELD_ID");

							Row adsLogFieldRows = reportFieldDO.getRow("ADSFields", new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL));
							String fieldName = (String) adsLogFieldRows.get("NAME");
							String displayName = (String) reportFieldRow.get("DISPLAY_NAME");
							// The stored DISPLAY_NAME is treated as a resource key in the default
							// locale.
							displayName = rb != null ? rb.getString(displayName) : displayName;
							JSONObject reportFieldJSONRow = new JSONObject();
							// FIELD_ID in the output is the mapping's MAP_ID, the identifier
							// saveViewFields matches against, not the ADSFields FIELD_ID.
							reportFieldJSONRow.put("FIELD_ID", (Long) reportFieldRow.get("MAP_ID"));
							reportFieldJSONRow.put("FIELD_NAME", fieldName);
							reportFieldJSONRow.put("REPORT_ID", (Long) reportFieldRow.get("REPORT_ID"));
							reportFieldJSONRow.put("DISPLAY_NAME", displayName);
							// Unboxing throws if IS_VIEW_FIELD is null; the generic catch below
							// then ends the loop, and the array keeps only the rows already added.
							boolean isViewField = (Boolean) reportFieldRow.get("IS_VIEW_FIELD");
							reportFieldJSONRow.put("IS_VIEW_FIELD", isViewField);

							allFieldJSON.put(reportFieldJSONRow);
						}
					}
				}
				catch (DataAccessException e)
				{
					logger.log(Level.INFO, "Exception in getting compliance Fields", e);
				}
				catch (JSONException e)
				{
					logger.log(Level.INFO, "Exception in getting compliance Fields", e);
				}
				catch (Exception e)
				{
					logger.log(Level.INFO, "Exception in getting compliance Fields", e);
				}
			}
		}
    return allFieldJSON;
  }
}
