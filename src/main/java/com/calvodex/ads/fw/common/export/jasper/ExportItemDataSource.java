/*
 * Yields JSON rows to Jasper from an ExportDataList, one JSONObject per next call, and fetches
 * another batch once the current one is used up and the list reports its fill as incomplete.
 * Alongside, it counts rows since the last progress report and sends that count to the export
 * adapter every updateInterval rows and at the last row of each batch. A stopped answer from the
 * adapter ends the iteration. getFieldValue maps the Jasper field name through fieldValues to a
 * JSON key.
 */
package com.calvodex.ads.fw.common.export.jasper;

import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExportItemDataSource implements JRDataSource {
	private static Logger logger = Logger.getLogger("ADSLogger");
	private Map<String, String> fieldValues;
	private JSONObject obj;
	private long exportId;
	private ExportDataList exportDataList;
	private JSONArray list;
	private int index = 0;
	private int updateInterval = 1;
	private int totalCount = 0;
	private int addedEntries = 0;

	public ExportItemDataSource(Long exportId, ExportDataList exportDataList, Map<String, String> fieldValues) {
		this.exportId = exportId;
		this.exportDataList = exportDataList;
		this.fieldValues = fieldValues;
		// The first batch is fetched here, so a null exportDataList leaves list null and next
		// returns false at once.
		if (exportDataList != null) {
			list = exportDataList.getNextList();
			totalCount = exportDataList.getTotalCount();
		}
	}

	private void incrementIndex() {
		index++;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setUpdateInterval(int updateInterval) {
		this.updateInterval = updateInterval;
	}

	@Override
	public boolean next() throws JRException {
		try {
			if (list != null && index < list.length()) {
				// With updateInterval 20, rows 1 to 19 only raise addedEntries to 19, and the 20th
				// row reports 19 + 1 = 20 and resets the counter. The last row of a batch reports
				// early, so a 5-row batch at interval 20 sends 5.
				if (addedEntries != updateInterval - 1 && index != list.length() - 1) {
					addedEntries++;
				}
				else {
					try {
						boolean isStopped = ObjectFactory.getInstance().getExportAdapter().updateExportedEntries(exportId, addedEntries + 1);
						if (isStopped) {
							return false;
						}
						else {
							addedEntries = 0;
						}
					}
					catch (Exception e) {
						// A failed report is only logged; the row is still returned.
						logger.log(Level.SEVERE, "Exception occurred while updating exported entries", e);
					}
				}
				obj = list.getJSONObject(index);
				incrementIndex();
				return true;
			}
			else if (exportDataList != null && !exportDataList.isDataFillCompleted()) {
				// Reached only once the current batch is exhausted. A null or empty batch ends the
				// data source even if the fill is not marked complete.
				list = exportDataList.getNextList();
				if (list == null || list.length() == 0) {
					return false;
				}
				index = 0;
				obj = list.getJSONObject(index);
				incrementIndex();
				return true;
			}
		}
		catch (JSONException je) {
			// A malformed row ends the iteration, since execution falls through to return false.
			logger.log(Level.SEVERE, "Exception occurred", je);
		}
		return false;
	}

	@Override
	public Object getFieldValue(JRField jrField) throws JRException {
		String field = fieldValues.get(jrField.getName());
		// When fieldValues has no mapping, or the mapped key is missing from the row, the value
		// stored under the Jasper field name itself is used.
		return obj.optString(field, obj.optString(jrField.getName()));
	}
}
