/*
 * Declares the steps an xlsx export uses to build a streamed workbook: styles and sheets are
 * created first, then detail rows, titles, headers, data rows and a closing row are written, with
 * writeDetails and createNewRow returning an updated row index the caller carries forward.
 */
package com.calvodex.ads.fw.common.export.excel.design;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;

public interface ExcelDesign {

	public void createHeaderRow(SXSSFSheet s, JSONObject headerValueTemp, int rowCount, CellStyle headStyle)
			throws Exception;

	/**
	 * Returns the index of the row just written; the default writes at rowCount + 1, so 4 in gives
	 * row 5.
	 */
	public int createNewRow(SXSSFSheet s, JSONObject obj, JSONObject headerValue, int rowCount) throws Exception;

	public int writeDetails(SXSSFSheet sheet, JSONArray tableValues, int rowCount);

	public SXSSFSheet createSheet(SXSSFWorkbook wb, String reportName) throws Exception;

	public void addTitle(SXSSFSheet sheet, String title, int rowCount, CellStyle style);

	public CellStyle setCellStyle(CellStyle titleStyle, SXSSFWorkbook wb, IndexedColors IndexedColor,
			FillPatternType pattern);

	public void fillWithNoData(SXSSFSheet s, int rowCount, String message);

	/**
	 * ExcelHandler passes the header count as colCount.
	 */
	public void closeTableWithStyle(SXSSFSheet s, int rowCount, CellStyle headStyle, int colCount);
}
