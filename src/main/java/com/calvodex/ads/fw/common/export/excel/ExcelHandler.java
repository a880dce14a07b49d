package com.calvodex.ads.fw.common.export.excel;

import com.calvodex.ads.fw.common.export.ExportData;
import com.calvodex.ads.fw.common.export.ExportHandler;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.export.excel.design.ExcelDesign;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;
import com.calvodex.ads.fw.common.export.util.ExportUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;

/* This class take the export details and call the handler methods in excel/design */

public class ExcelHandler {

	/**
	 * Sheet row limit shared by every export; an EXCEL_SHEET_LIMIT value overwrites it for all
	 * later calls, not just the current one.
	 */
	public static int maxLimitPerSheet = 50000;

	// To identify the Excel Sheet Limit from indexParams
	public static final String EXCEL_SHEET_LIMIT = "EXCEL_SHEET_LIMIT";

	/**
	 * Writes header details, then each table item, rolling over to a new sheet every
	 * maxLimitPerSheet data rows, and always writes the workbook even when cancelled or empty.
	 */
	public static void generateXLSX(OutputStream out, ExportData data) throws Exception {

		ExcelDesign design = data.getExcelDesign();
		CellStyle headStyle = null;
		CellStyle titleStyle = null;
		int rowCount = 0;
		int sheetCount = 1;
		
		long totalEntries = data.getTotalEntries();
		// Update Export Detail after updateInterval no of entries
		long updateInterval = ExportHandler.getUpdateInterval(totalEntries);
		long keepCount = 0;
		JSONObject indexParams = data.getIndexParams();
		String reportName = indexParams.optString("reportName");

		// A zero or missing limit keeps the current value, which also guards the modulo below from
		// division by zero.
		if (indexParams.has(EXCEL_SHEET_LIMIT)) {
			long sheetCountFromParams = indexParams.optLong(EXCEL_SHEET_LIMIT, 0);
			if (sheetCountFromParams != 0) {
	        	maxLimitPerSheet = (int) sheetCountFromParams;
	        }
		}

		// Keeps only 100 rows in memory; older rows are flushed to temporary files, so flushed
		// rows cannot be revisited.
		SXSSFWorkbook wb = new SXSSFWorkbook(100);

		// Sets the Titles cell design and bg color
		headStyle = design.setCellStyle(headStyle, wb, IndexedColors.GREY_25_PERCENT,
				FillPatternType.SOLID_FOREGROUND);
		titleStyle = design.setCellStyle(titleStyle, wb, IndexedColors.GREY_50_PERCENT,
				FillPatternType.SOLID_FOREGROUND);
		// creates a new sheet with name in it.
		SXSSFSheet sheet = design.createSheet(wb, "Sheet " + sheetCount);

		JSONArray topTableValues = indexParams.optJSONArray("topTableValues");
		JSONArray tableValues = indexParams.optJSONArray("tableValues");

		// writes the header details of the particular export page
		if (topTableValues != null) {
			rowCount = design.writeDetails(sheet, topTableValues, rowCount);
		}
		if (tableValues != null) {
			rowCount = design.writeDetails(sheet, tableValues, rowCount);
			rowCount++;
		}

		ExportAdapter exportAdapter = ObjectFactory.getInstance().getExportAdapter();
		// An export already cancelling produces a workbook with only the header details.
		boolean stopped = "CANCELLING".equals(exportAdapter.getExportStatus(data.getExportId()));
		List<ExportItem> exportItems = data.getExportItems();
		// If export items is null or empty..we don't know what to generate
		if (!stopped && exportItems != null && exportItems.size() > 0) {

			Iterator<ExportItem> iter = exportItems.iterator();
			// Iterate through the export items.
			while (iter.hasNext()) {
				ExportItem exportItem = iter.next();
				// Only table items are handled.
				if ("ITEM_TABLE".equals(exportItem.getType())) {
					// if title is there writes a title row.
					if (exportItem.getTitle() != null) {
						// The title goes on rowCount and the extra increment leaves one blank row
						// before the headers.
						design.addTitle(sheet, exportItem.getTitle(), rowCount++, titleStyle);
						rowCount++;
					}
					DataSource dataSource = exportItem.getDataSource();
					// Checks if the data source is empty or not.
					if (dataSource != null && dataSource.getTotalCount() != 0) {
						JSONObject params = exportItem.getParams();
						JSONObject headerValues = params.optJSONObject("headers");
						// Assumes "headers" is present; a missing object throws here.
						int colCount = headerValues.length();
						// Writes the headers to the current export page
						design.createHeaderRow(sheet, headerValues, rowCount, headStyle);
						// start writes the table values
						while (!stopped && dataSource.hasNext() && (totalEntries == 0 || keepCount <= totalEntries)) {
							JSONObject obj = (JSONObject) dataSource.next();
							rowCount = design.createNewRow(sheet, obj, headerValues, rowCount);
							keepCount++;
							// With a limit of 50000, rows 50000, 100000 and so on close the sheet;
							// the new sheet starts with its header at row 0 and data from row 1.
							if (keepCount % maxLimitPerSheet == 0) {
								// For adding border style
								design.closeTableWithStyle(sheet, rowCount, headStyle, colCount);
								rowCount = 0;
								sheetCount++;
								sheet = design.createSheet(wb, "Sheet " + sheetCount);
								design.createHeaderRow(sheet, headerValues, rowCount, headStyle);
								rowCount++;
							}
							stopped = ExportHandler.checkUpdatedOrStopped(keepCount, updateInterval, data, stopped,
									exportAdapter);
						}
						// For adding border style
						design.closeTableWithStyle(sheet, rowCount, headStyle, colCount);

						autoSizeColumns(sheet, headerValues);
						// createNewRow returns the last data row, so +3 skips the closing row and
						// leaves a gap of one before the next table.
						rowCount = rowCount + 3; // Moves the row count to next table
					} else {
						String noData = ExportUtil.getExportNoDataMessage(exportItem);
						design.fillWithNoData(sheet, rowCount, noData);
						// Leaves one blank row after the merged no-data row.
						rowCount = rowCount + 2;
					}
				}
			}
			if (data.isupdateExportEntries()) {
				ObjectFactory.getInstance().getExportAdapter().updateExportedEntries(data.getExportId(), keepCount);
			}
		}
		// Write workbook to output stream and dispose resources
		wb.write(out);
		// Close before dispose, so temporary files backing flushed rows are removed after the
		// output is written.
		wb.close();
		wb.dispose();
		rowCount = 0;
	}

	// Sets the column width while writing via SXSSFWorkbook
	public static void autoSizeColumns(SXSSFSheet sheet, JSONObject headerValues) {
		// Tracking only now cannot see rows already flushed to disk, so widths fit the rows still
		// in memory.
		sheet.trackAllColumnsForAutoSizing();
		for (int i = 1; i <= headerValues.length(); i++) {
			// columns are 0-based while headers are numbered from 1
			sheet.autoSizeColumn(i - 1);
		}
	}
}
