package com.calvodex.ads.fw.compliance.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.table.structure.ClientTableStructure;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceReportFieldsUtil {
	
	/**
	 * Method used to Update Users view fields
	 * @param fieldsJSON contain ReportID and VISIBLE filed JSON array list.
	 * @param locale locale used to identify the cached table structure
	 * @return true if successfully update the Users fields.
	 */
	public static boolean saveViewFields(JSONObject fieldsJSON, Locale locale) {
		
		boolean status = false;
		TableUniqueIdentifier tableUniqueIdentifier = new TableUniqueIdentifier(fieldsJSON, locale);
		
		if (fieldsJSON.has("REPORT_ID") && (tableUniqueIdentifier != null)) {
			
			Long reportID = fieldsJSON.optLong("REPORT_ID");
			
			// optLong returns 0 for a missing or non-numeric REPORT_ID, so 0 is treated as "no
			// report" and nothing is updated.
			if (reportID != 0L && fieldsJSON.has("VISIBLE")) {
				
				try {
					JSONArray fieldsJSONArray = fieldsJSON.getJSONArray("VISIBLE");
					
					// An empty VISIBLE array changes nothing and returns false, so a save can
					// never hide every field.
					if (fieldsJSONArray.length() > 0) {
						Criteria fieldCriteria	= new Criteria(Column.getColumn("ComplianceReportFieldDetails", "REPORT_ID"), reportID, QueryConstants.EQUAL);
						
						UpdateQueryImpl updateQueryImpl = new UpdateQueryImpl("ComplianceReportFieldDetails");
						updateQueryImpl.setCriteria(fieldCriteria);
						updateQueryImpl.setUpdateColumn("IS_VIEW_FIELD", false);
						// Every field of the report is first reset to hidden with the placeholder
						// order 100, so a field missing from VISIBLE ends up hidden and sorts
						// after every chosen field.
						updateQueryImpl.setUpdateColumn("ORDER", 100);
						CommonUtil.getPersistence().update(updateQueryImpl);
						
						// The rows are read back after the bulk reset, so the in-memory copy
						// already holds the cleared values and only the fields listed in VISIBLE
						// get set again.
						DataObject fieldsDO = CommonUtil.getPersistence().get("ComplianceReportFieldDetails", fieldCriteria);
						
						for (int i =0 ; i < fieldsJSONArray.length(); i++) {
							Long fieldID = fieldsJSONArray.getLong(i);
							// Order comes from the position in VISIBLE, starting at 1; for the
							// array [7, 3], field 7 gets order 1 and field 3 gets order 2.
							Integer order = i+1;
							Row fieldRow = fieldsDO.getRow("ComplianceReportFieldDetails", new Criteria(Column.getColumn("ComplianceReportFieldDetails", "FIELD_ID"), fieldID, QueryConstants.EQUAL));
							// A field ID that does not belong to this report is skipped. If an ID
							// appears twice, the later position's order is the one kept.
							if(fieldRow != null) {
								fieldRow.set("IS_VIEW_FIELD", true);
								fieldRow.set("ORDER", order);
								fieldsDO.updateRow(fieldRow);
							}
						}
						CommonUtil.getPersistence().update(fieldsDO);
						// The cached table structure for this identifier is dropped only after
						// both updates succeed, so the next read rebuilds it with the new columns.
						ClientTableStructure.removeTableStructureFromCache(tableUniqueIdentifier);
						status = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return status;
	}
	
	/**
	 * Method used to get User view Fields only.
	 * @param reqJSON contain ReportID
	 * @return JSON array of the view fields, empty if none were found.
	 */
	
	public static JSONArray getViewFields(JSONObject reqJSON) {
		return getFields(reqJSON, true);
	}
	
	/**
	 * Method used to get all the user fields.
	 * @param reqJSON contain ReportID
	 * @return JSON array of all the fields, empty if none were found.
	 */
	
	public static JSONArray getAllFields(JSONObject reqJSON) {
		return getFields(reqJSON, false);
	}
	
	/**
	 * Method used to get all fields based on reportID, if getViewField is true then get the view field else get all the fields.
	 * @param reqJSON contain REPORT_ID 
	 * @param getViewField true to get view field, else false
	 * @return JSON array of the fields sorted by order, empty if none were found
	 */

	public static JSONArray getFields(JSONObject reqJSON, boolean getViewField) {
		
		ADSResourceBundle rb = null;
		try {
			// A failed bundle lookup leaves rb null, and DISPLAY_NAME is then returned as stored,
			// not translated.
			rb = I18N.getInstance().getBundle(I18NUtil.getDefaultLocale());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		JSONArray allFieldJSON = new JSONArray();
		
		if (reqJSON.has("REPORT_ID")) {
			
			Long reportID = reqJSON.optLong("REPORT_ID");
			
			// A missing or zero REPORT_ID yields an empty array, not an error.
			if (reportID != 0L) {
				
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ComplianceReportFieldDetails"));
				selectQuery.addSelectColumn(Column.getColumn("ComplianceReportFieldDetails", "*"));
				
				Criteria viewFieldCriteria = new Criteria(Column.getColumn("ComplianceReportFieldDetails", "REPORT_ID"), reportID, QueryConstants.EQUAL);
				if (getViewField) {
					viewFieldCriteria = viewFieldCriteria.and(new Criteria(Column.getColumn("ComplianceReportFieldDetails", "IS_VIEW_FIELD"), true, QueryConstants.EQUAL));
				}
				selectQuery.setCriteria(viewFieldCriteria);
				// The rows come back in ascending ORDER, which is the column order saved by
				// saveViewFields.
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("ComplianceReportFieldDetails", "ORDER"), true));
				
				
				DataObject reportFieldDO = null;
				try {
					reportFieldDO = CommonUtil.getPersistence().get(selectQuery);
					
					if (reportFieldDO != null && reportFieldDO.containsTable("ComplianceReportFieldDetails")) {
						Iterator reportFieldRows = reportFieldDO.getRows("ComplianceReportFieldDetails");
						while (reportFieldRows.hasNext()) {
							Row reportFieldRow = (Row) reportFieldRows.next();
							String displayName = (String) reportFieldRow.get("DISPLAY_NAME");
							// The stored display name is used as a resource key in the default
							// locale, not in the caller's locale.
							displayName = (rb != null) ? rb.getString(displayName): displayName;
							JSONObject reportFieldJSONRow = new JSONObject();
							
							reportFieldJSONRow.put("FIELD_ID", (Long) reportFieldRow.get("FIELD_ID"));
							reportFieldJSONRow.put("FIELD_NAME", (String) reportFieldRow.get("FIELD_NAME"));
							reportFieldJSONRow.put("REPORT_ID", (Long) reportFieldRow.get("REPORT_ID"));
							reportFieldJSONRow.put("DISPLAY_NAME", displayName);
							
							// This unboxing assumes IS_VIEW_FIELD is never null in a stored row.
							boolean isViewField = (Boolean) reportFieldRow.get("IS_VIEW_FIELD");
							reportFieldJSONRow.put("IS_VIEW_FIELD", isViewField);
							allFieldJSON.put(reportFieldJSONRow);
						}
					}
				} catch (DataAccessException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return allFieldJSON;
	}
	
}
