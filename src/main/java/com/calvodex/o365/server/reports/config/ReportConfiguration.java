package com.calvodex.o365.server.reports.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.reports.ReportConstants;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The filter components a report offers (O365ReportUIComponents rows of the report: COMPONENT_TYPE,
 * COMPONENT_NAME, COLUMN_ID, DEFAULT_VALUE, ...), in their PRIORITY order.
 */
public class ReportConfiguration {

	private static final String UI_COMPONENTS = ReportConstants.O365_REPORT_UI_COMPONENTS;

	/**
	 * Whether the report (its O365Reports row) filters by group membership, that is offers a
	 * UPN_GROUP_FILTER component; the members of groups are read through Microsoft Graph.
	 */
	public static boolean isGroupDependent(Row reportRow) throws com.adventnet.persistence.DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn(UI_COMPONENTS, "REPORT_ID"), reportRow.get("REPORT_ID"), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(UI_COMPONENTS, "COMPONENT_TYPE"), "UPN_GROUP_FILTER", QueryConstants.EQUAL, false));
		// Any stored row with this component type makes the report group dependent. A read failure
		// is thrown to the caller, not treated as false.
		return !CommonUtil.getPersistenceLite().get(UI_COMPONENTS, criteria).isEmpty();
	}

	/** The report's components (see below); empty when they cannot be read. */
	public static JSONArray getUIComponents(Long reportId, boolean localize) {
		// Every failure, including the bundle lookup, gives an empty array. Callers cannot tell a
		// failed read from a report with no components.
		try {
			return getUIComponents(reportId, localize, HDTAuthHandler.getDefaultADSResourceBundle());
		} catch (Exception e) {
			java.util.logging.Logger.getLogger("O365Logger").log(java.util.logging.Level.INFO, "Unable to read the UI components of report " + reportId, e);
			return new JSONArray();
		}
	}

	/**
	 * The report's components, one JSON object per row (column name to value); with localize the
	 * DISPLAY_NAME and LABEL keys are given in the bundle's language.
	 */
	public static JSONArray getUIComponents(Long reportId, boolean localize, ADSResourceBundle rb) throws Exception {
		JSONArray components = new JSONArray();
		DataObject dataObject = CommonUtil.getPersistenceLite().get(UI_COMPONENTS, new Criteria(Column.getColumn(UI_COMPONENTS, "REPORT_ID"), reportId, QueryConstants.EQUAL));
		if (dataObject.isEmpty()) {
			// Returning here keeps getRow below from being called on a DataObject that has no
			// rows.
			return components;
		}
		// All rows of the table share the first row's columns. Without PRIORITY, the rows keep the
		// order in which they were read.
		if (dataObject.getRow(UI_COMPONENTS).getColumns().contains("PRIORITY")) {
			dataObject.sortRows(UI_COMPONENTS, new SortColumn[]{new SortColumn(Column.getColumn(UI_COMPONENTS, "PRIORITY"), true)});
		}
		Iterator<?> rows = dataObject.getRows(UI_COMPONENTS);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			JSONObject component = new JSONObject();
			for (Object column : row.getColumns()) {
				Object value = row.get((String) column);
				// Null columns are left out. A key that is absent means the value was null, so
				// readers should use has or opt.
				if (value != null) {
					component.put((String) column, value);
				}
			}
			// The stored DISPLAY_NAME or LABEL is the bundle key. With no bundle, the stored text
			// is returned unchanged.
			if (localize && rb != null) {
				for (String key : new String[]{"DISPLAY_NAME", "LABEL"}) {
					if (component.has(key)) {
						component.put(key, rb.getString(component.getString(key)));
					}
				}
			}
			components.put(component);
		}
		return components;
	}
}
