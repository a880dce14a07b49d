package com.calvodex.ads.fw.common.export.excel.design;

import com.calvodex.ads.fw.common.export.ExportHandler;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Default layout: columns come from headers keyed "1".."n" in order, and column j-1 shows header
 * j.
 */
public class DefaultExcelExportDesign implements ExcelDesign {

	/**
	 * Default helper function to create header row in excel .xlsx generation
	 * 
	 * @param SXSSFSheet
	 * @param JSONObject
	 * @param integer
	 * @param CellStyle
	 * @return void
	 * @throws Exception
	 */
	@Override
	public void createHeaderRow(SXSSFSheet s, JSONObject headerValueTemp, int rowCount, CellStyle headStyle)
			throws Exception {
		int cellCount = 0;
		Row row = s.createRow(rowCount);
		for (int j = 1; j <= headerValueTemp.length(); j++) {
			Cell cell = row.createCell(cellCount);
			CellStyle style = headStyle;
			cell.setCellStyle(style);
			cell.setCellValue(
					ExportHandler.i18nText(headerValueTemp.optString(String.valueOf(j).toUpperCase())));
			cellCount++;
		}
	}

	/**
	 * Default helper function to create new row in excel .xlsx generation
	 * 
	 * @param SXSSFSheet
	 * @param JSONObject
	 * @param JSONObject
	 * @param integer
	 * @return integer
	 * @throws Exception
	 */
	@Override
	public int createNewRow(SXSSFSheet s, JSONObject obj, JSONObject headerValue, int rowCount) throws Exception {
		// Pre-increments: the first data row goes one below the header row, and the returned index
		// is the row just written.
		rowCount = rowCount + 1;
		int cellCount = 0;
		Row row = s.createRow(rowCount);
		for (int j = 1; j <= headerValue.length(); j++) {
			Cell cell1 = row.createCell(cellCount);
			// getString throws when a numbered header key is missing; a missing data field becomes
			// an empty cell.
			cell1.setCellValue(obj.optString(headerValue.getString(String.valueOf(j))));
			cellCount++;
		}
		return rowCount;
	}

	/**
	 * Default helper function to write details to export .xlsx sheet
	 * 
	 * @param SXSSFSheet
	 * @param JSONArray
	 * @param integer
	 * @return integer
	 */
	@Override
	public int writeDetails(SXSSFSheet sheet, JSONArray tableValues, int rowCount) {
		for (int j = 0; j < tableValues.length(); j++) {
			int cellCount = 0;
			Row row = sheet.createRow(rowCount);
			JSONObject obj = tableValues.getJSONObject(j);
			// Only the first key of each object is written, as a label cell and a value cell; an
			// empty object throws from next().
			String key = obj.keys().next();
			if (key != null) {
				Cell cell = row.createCell(cellCount);
				cell.setCellValue(key);
				cell = row.createCell(cellCount + 1);
				cell.setCellValue(obj.optString(key));
				rowCount++;
			}
		}
		return rowCount;
	}

	/**
	 * Default helper function to create a sheet in the workbook for exporting the xlsx file
	 * 
	 * @param SXSSFWorkbook
	 * @param String
	 * @return SXSSFSheet
	 * @throws Exception 
	 */
	@Override
	public SXSSFSheet createSheet(SXSSFWorkbook wb, String reportName) throws Exception {
		SXSSFSheet sheet;
		// Sheet names over 31 characters or empty fall back to a localized default, and characters
		// Excel forbids become spaces.
		if (!reportName.isEmpty() && reportName.length() <= 31) {
			String replaced = reportName.replaceAll("[\\\\/*?\\[\\]:]", " ");
			sheet = wb.createSheet(replaced);
		} else {
			sheet = wb.createSheet(ExportHandler.i18nText("ads.common.xlsx.data"));
		}
		return sheet;
	}

	/**
	 * Default helper function to write a merged title row in the sheet
	 * 
	 * @param SXSSFSheet
	 * @param String
	 * @param int
	 * @param CellStyle
	 * @return void
	 */
	@Override
	public void addTitle(SXSSFSheet sheet, String title, int rowCount, CellStyle style) {
		int cellCount = 0;
		Row row = sheet.createRow(rowCount);
		Cell cell = row.createCell(cellCount);
		cell.setCellStyle(style);
		cell.setCellValue(title);
		// The merge always covers four columns regardless of the table width.
		sheet.addMergedRegion(new CellRangeAddress(rowCount, rowCount, cellCount, cellCount + 3));
	}

	/**
	 * Default helper function to create the title row style
	 * 
	 * @param CellStyle
	 * @param SXSSFWorkbook
	 * @param IndexedColors
	 * @param FillPatternType
	 * @return CellStyle
	 */
	@Override
	public CellStyle setCellStyle(CellStyle titleStyle, SXSSFWorkbook wb, IndexedColors IndexedColor,
			FillPatternType pattern) {
		// The incoming style is ignored; a new style is created in the workbook every call.
		titleStyle = wb.createCellStyle();
		titleStyle.setFillForegroundColor(IndexedColor.getIndex());
		titleStyle.setFillPattern(pattern);
		return titleStyle;
	}

	/**
	 * Default helper function to display the given no data message
	 * in a merged row
	 * 
	 * @param SXSSFSheet
	 * @param Integer
	 * @param String
	 * @return void
	 */
	@Override
	public void fillWithNoData(SXSSFSheet s, int rowCount, String message) {
		int cellCount = 0;
		Row row = s.createRow(rowCount);
		Cell cell = row.createCell(cellCount);
		cell.setCellValue(message);
		s.addMergedRegion(new CellRangeAddress(rowCount, rowCount, cellCount, cellCount + 3));
	}

	/**
	 * Default helper function to write a styled closing row below the table
	 * 
	 * @param SXSSFSheet
	 * @param Integer
	 * @param CellStyle
	 * @param Integer
	 * @return void
	 */
	@Override
	public void closeTableWithStyle(SXSSFSheet s, int rowCount, CellStyle headStyle, int colCount) {
		// Styles the row just below the last row written, one cell per column.
		rowCount = rowCount + 1;
		int cellCount = 0;
		Row row = s.createRow(rowCount);
		for (int j = 1; j <= colCount; j++) {
			Cell cell = row.createCell(cellCount);
			CellStyle style = headStyle;
			cell.setCellStyle(style);
			cellCount++;
		}
	}
}
