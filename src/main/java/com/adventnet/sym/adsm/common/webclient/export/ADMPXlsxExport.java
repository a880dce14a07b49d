/*
 * Builds an xlsx export of report data with Apache POI's streaming workbook. exportReport writes
 * an optional logo and description block, a header row and one row per record, and opens a further
 * sheet whenever the current one reaches the row limit. fillSummaryReport writes a summary sheet
 * of key/value rows and tables through exportSummaryPage. exportWFRequestReport runs exportReport
 * once per task result, each on its own uniquely named sheet. The workbook, current sheet, sheet
 * name, overflow counter and lazily built styles are shared instance state: setInputParams must
 * run before writing, and mergeFiles ends the workbook by writing it, optionally encrypted, then
 * disposing it and clearing those fields.
 */
package com.adventnet.sym.adsm.common.webclient.export;

import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.ReportConstants;
import com.adventnet.sym.adsm.common.server.usermanagement.SingleObjectModificationUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.webclient.workflow.WorkFlowClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFPicture;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;

public class ADMPXlsxExport extends ADMPExport
{
    /**
     * Every row-writing method adds rows to this workbook. With a window of -1, rows leave memory
     * only through the explicit flushRows call in exportReport. When setInputParams rebuilds the
     * workbook after mergeFiles has cleared it, the new one uses a window of 100 instead.
     */
    SXSSFWorkbook workbook = new SXSSFWorkbook(-1); // turn off auto-flushing and accumulate all rows in memory
    /**
     * Target sheet for every row-writing method; replaced whenever fillSummaryReport or
     * createSheetAndSetWidth creates a sheet.
     */
    SXSSFSheet sheet = null;
    /**
     * Static, so a rowsPerSheet value taken in setInputParams also becomes the limit for every
     * later instance in the same JVM.
     */
    private static int MAX_ROW_COUNT = 100000;
    private String sheetName;
    /**
     * Number of overflow sheets opened for the current report. exportReport resets it to 0 when a
     * report starts a fresh sheet, and it is used as the name suffix in getSheetName and
     * getTempFileName.
     */
    private int sheetCount=0;
   
    /**
     * These styles are created on first use and shared by every cell, so each style is added to
     * the workbook only once; mergeFiles clears them together with the workbook they belong to.
     */
    CellStyle headerStyle = null;
    CellStyle cellStyle = null;
    CellStyle dateStyle = null; 
    /**
     * Each pass of exportReport's width loop overwrites this flag, so the value left is the one
     * for the last column; setColumnWidth doubles the default row height when it is true.
     */
    private boolean isPhotoAttributePresent = false;
    /**
     * Caches the data type returned by SingleObjectModificationUtil.getDataType per attribute id,
     * so the lookup runs at most once per attribute for this instance.
     */
    private HashMap attribIdVsDataType = new HashMap();
	/**
	 * Built on the first getDateValue call from that call's loginId and reused afterwards, even
	 * when later calls pass a different loginId.
	 */
	private SimpleDateFormat simpleDateFormatObj = null;
   
    public ADMPXlsxExport()
    {
        super();
        // The export type is passed to ExportUtil when it resolves the logo and image paths, and
        // exportReport checks it when deciding on the extra three-row offset.
        this.EXPORT_TYPE = "xlsx";
    }
    
    /**
     * Reads the logo file (double quotes stripped from the path) and anchors it as a PNG at cell
     * A1. resize(2.0, 3.0) scales it to twice its natural width and three times its natural
     * height. Callers start writing at row 3 so the rows under the logo stay free. inputParams is
     * not read here, and any failure is printed so the export continues without a logo.
     */
    @Override    
    public void addLogoAndTitle(Map inputParams) 
    {
        try {
            String logoPath = ExportUtil.getLogoPath(this.EXPORT_TYPE);
            InputStream is = Files.newInputStream(Paths.get(logoPath.replace("\"", "")));            

            byte[] bytes = IOUtils.toByteArray(is);
            is.close();

        SXSSFDrawing drawing = sheet.createDrawingPatriarch();
            // The start cell is column 0, row 0; the one-cell end given here is replaced when
            // resize computes the picture's real extent.
            XSSFClientAnchor anchor = new XSSFClientAnchor(0,0, 0, 0, 0, 0, 1, 1);
            int pictureIndex = workbook.addPicture(bytes, Workbook.PICTURE_TYPE_PNG);
            SXSSFPicture picture = drawing.createPicture(anchor, pictureIndex);
        picture.resize(2.0,3.0);
        } catch (Exception ex) {
        ex.printStackTrace();
        }
    }
    
    /**
     * Writes one row per SUMMARY_PARAMS entry, starting at row: a bold label in column A, looked
     * up in the resource bundle by the entry key, and the value in column B. Rows follow the
     * HashMap's iteration order. The row counter is local, so callers find the end through
     * sheet.getLastRowNum. A missing or wrongly typed SUMMARY_PARAMS throws inside the try, and
     * the exception is only printed.
     */
    private void addTitleAndDescription(Map inputParams, int row) 
    {
        try{
            Map summaryParams = (HashMap) inputParams.get("SUMMARY_PARAMS");
            Font boldFont = workbook.createFont();
            boldFont.setBold(true);
            CellStyle boldStyle = workbook.createCellStyle();
            boldStyle.setFont(boldFont);       
            for(Object key : summaryParams.keySet()){
                SXSSFRow headerRow = sheet.createRow(row++);
                SXSSFCell cell = headerRow.createCell(0);
                cell.setCellStyle(boldStyle);
                cell.setCellValue(rb.getString((String)key));
                cell = headerRow.createCell(1);
                cell.setCellValue((String) summaryParams.get(key));
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Writes the HEADER_PARAMS entries as label/value rows. The entry whose key equals the
     * localised selected-input text goes on firstRow itself, and all other entries fill firstRow+1
     * downwards. For example, with firstRow 3, selected input and two other keys, the rows are 3,
     * 4 and 5. When HEADER_PARAMS is absent, a one-entry placeholder map is used instead.
     */
    private void addDescriptionAndTime(Map inputParams, int firstRow) 
    {
        int rowNum = firstRow+1;
        try{
            HashMap emptyHeadeParams = new HashMap();
            emptyHeadeParams.put("", "");
            Map summaryParams = (HashMap) inputParams.getOrDefault("HEADER_PARAMS", emptyHeadeParams);
            for(Object key : summaryParams.keySet()){
                SXSSFRow headerRow;
                if(((String)key).equalsIgnoreCase(rb.getString("admp.reports.common.text.selected_input")))
                {
                    headerRow = sheet.createRow(firstRow);
                }
                else{
                    headerRow =sheet.createRow(rowNum++);
                }
                 
                 SXSSFCell cell = headerRow.createCell(0);
                 cell.setCellValue(rb.getString((String)key));
                 cell = headerRow.createCell(1);
                 cell.setCellValue((String) summaryParams.get(key));
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Always returns 0. It names the sheet after the localised summary text, sets a 28pt default
     * row height and fixed widths for the first ten columns, and adds the logo unless showLogo is
     * false. It then writes the optional workflow status block, the SUMMARY_PARAMS rows, a bold
     * caption and each summary table in turn. Any exception is printed, and the sheet keeps
     * whatever was written so far.
     */
    @Override
    public int fillSummaryReport(Map inputParams, ArrayList tableColumns, ArrayList dataList, ArrayList columnWidths)
    {
        int pagesCount=0;
        try{
            setInputParams(inputParams);
            sheetName = getSummaryFileName(null);
            try{
                sheet = workbook.createSheet(sheetName);
            } catch(IllegalStateException ex){
                 ex.printStackTrace();
                // This path runs only when createSheet throws IllegalStateException. The sheet is
                // retried only if the directory named by this property did not exist and is
                // created here; otherwise sheet keeps its previous value.
                String tempDirPath = System.getProperty("Djava.io.tmpdir");
                File tempDir = new File(tempDirPath);
                if(!tempDir.exists()){
                    tempDir.mkdirs();
                    sheet = workbook.createSheet(sheetName);
                }
            }
            sheet.setDefaultRowHeightInPoints(28.0f);
            for(int i=0;i<10;i++){
                // Column width is in 1/256 of a character, so 4500 is about 17.6 characters.
                int width = 4500;
                sheet.setColumnWidth(i, width);
            }
            // An absent showLogo means the logo is shown.
            boolean showLogo = (inputParams.get("showLogo") != null)?(Boolean)inputParams.get("showLogo"):true;
            if(showLogo){
                addLogoAndTitle(inputParams);
            }
            Boolean isWFRequestExport = inputParams.containsKey("isWFRequestExport") ? (Boolean) inputParams.get("isWFRequestExport") : false;
            // Row 3 leaves rows 0 to 2 for the logo anchored at A1.
            int row = 3;
            if(isWFRequestExport){
                addWFRequestStatus(inputParams, row);
                // addWFRequestStatus writes three rows, 3 to 5, so the last row is 5 and the
                // summary rows start at 7, after one blank row.
                row=sheet.getLastRowNum()+2;
            }
            addTitleAndDescription(inputParams,row);
            
            if(dataList!= null && !dataList.isEmpty()){
                // getLastRowNum()+2 leaves one blank row after the summary rows. The caption is a
                // bundle key that defaults to report_summary and can be replaced through
                // summary_table_header_txt.
                SXSSFRow headerRow = sheet.createRow(sheet.getLastRowNum()+2);
                SXSSFCell cell = headerRow.createCell(0);
                Font boldFont = workbook.createFont();
                boldFont.setBold(true);
                CellStyle boldStyle = workbook.createCellStyle();
                boldStyle.setFont(boldFont);
                boldStyle.setVerticalAlignment(VerticalAlignment.CENTER);
                String summaryHeaderTxt="admp.reports.common.export.report_summary";
                if(inputParams.containsKey("summary_table_header_txt")){
                    summaryHeaderTxt=(String) inputParams.get("summary_table_header_txt");
                }
                cell.setCellValue(rb.getString(summaryHeaderTxt));
                cell.setCellStyle(boldStyle);
            }
            // tableColumns and dataList are parallel lists: entry i of tableColumns describes the
            // columns of entry i of dataList, and each table is appended below the previous one.
            for(int i=0;i<dataList.size();i++)
            {
                ArrayList data = (ArrayList) dataList.get(i);
                ArrayList colDetails = (ArrayList)tableColumns.get(i);
                exportSummaryPage(inputParams, colDetails, data);
            }
            // The note is added only for workflow request exports whose successiveTaskExists flag
            // is true, on the row directly after the last table row.
            if(isWFRequestExport && inputParams.containsKey("successiveTaskExists") && (Boolean)inputParams.get("successiveTaskExists")){
                int rowNum = sheet.getLastRowNum()+1;
                SXSSFRow noteRow = sheet.createRow(rowNum);
                SXSSFCell noteCell = noteRow.createCell(0);
                noteCell.setCellValue(rb.getString("admp.workflow.view_successive_task_details"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pagesCount;
    }

	/**
	 * Must run before any sheet is created. A non-null tableKey replaces the inherited field, a
	 * workbook cleared by mergeFiles is rebuilt so the instance can be reused, and rowsPerSheet
	 * overrides the static per-sheet row limit.
	 */
	public void setInputParams(Map inputParams) {
		if(inputParams.get("tableKey")!=null)
        {
            tableKey = (String)inputParams.get("tableKey");
        }
   if (workbook == null) {
   workbook = new SXSSFWorkbook(100);
  }
		if (inputParams.containsKey("rowsPerSheet")) {
			MAX_ROW_COUNT = (Integer)inputParams.get("rowsPerSheet");
		}
	}
    
    /**
     * Writes one page of report records and returns 1, or 0 after printing any exception. serialNo
     * 1 (or isNewSheet) starts a new report sheet with logo, description and header row; any other
     * serialNo appends to the current sheet, so later pages of the same report continue below
     * earlier ones. Column widths come from columnWidths or from an even split of pageColumnWidth,
     * and records beyond MAX_ROW_COUNT rows spill into numbered overflow sheets.
     */
    @Override
    public int exportReport(Map inputParams, ArrayList columns, ArrayList list, Hashtable multipleValuesSids, Hashtable columnWidths) throws Exception
    {
        try{
			setInputParams(inputParams);
            // True when showSerialNumber is absent or true; showHyphen, showLogo and
            // showDescription below use the same default-to-true pattern.
            boolean showSerialNo = !(inputParams.get("showSerialNumber") != null) || (Boolean)inputParams.get("showSerialNumber");
	    int serialNo = 1;
            boolean showHyphen = !(inputParams.containsKey("showHyphen")) || (Boolean) inputParams.get("showHyphen");
            // pageColumnWidth must be present: unboxing a missing value throws, and the method
            // returns 0 before anything is written.
            int pageColumnWidth = (int) inputParams.get("pageColumnWidth");
            int additionalCols = 0;
            
            if(showSerialNo) {
                additionalCols++;
            }
            
            boolean showLogo = !(inputParams.get("showLogo") != null) || (Boolean)inputParams.get("showLogo");
            boolean enableDescription = !(inputParams.get("showDescription") != null) || (Boolean)inputParams.get("showDescription");
            if(inputParams.get("serialNo") != null) {
                serialNo = (Integer)inputParams.get("serialNo");
            }
            // A missing loginId falls back to 1. The user's date and time patterns, joined with a
            // space, become the number format of date cells.
            Long loginId = inputParams.get("loginId") != null? (Long)inputParams.get("loginId"):1L;
            Hashtable props = DateTimeUtil.getDateTimeFormats(loginId);
			String format = props.get("dateFormat") + " " + props.get("timeFormat");
            // Slot 0 holds the serial-number column when it is shown, so report column i is stored
            // at i + additionalCols.
            int[] tableColwidths = new int[columns.size()+additionalCols];

            // The serial column is 50 wide, or 100 when a logo or description is shown, and its
            // width is taken out of the page width before the even split. Example: pageColumnWidth
            // 1000, logo on, 4 columns gives 100 for the serial column and 900/4 = 225 for each
            // report column.
            if(showSerialNo) {
                int width = 50;
                if(showLogo || enableDescription){
                    width = 100;
                }
                tableColwidths[0] = width;
                pageColumnWidth -= width;
            }
            if(columnWidths != null) {
                for(int i = 0; i < columns.size(); i++) {
                    HashMap col = FcJSONUtility.getMapFromObject(columns.get(i));
                    isPhotoAttributePresent=ExportUtil.isPhotoAttribute(col);
                    // The width is looked up by ATTRIB_ID first, then by the localised display
                    // name. A column found under neither key makes the int unboxing throw, so the
                    // whole call returns 0.
                    if(col.get("ATTRIB_ID") != null && columnWidths.get((Integer)col.get("ATTRIB_ID")) != null) {
                        tableColwidths[i + additionalCols] = (int) columnWidths.get((Integer)col.get("ATTRIB_ID"));
                    }else{
                        tableColwidths[i + additionalCols] = (int) columnWidths.get(rb.getString((String)col.get("ATTRIB_DISP_NAME")));
                    }
                }
            }
            else{
                // Integer division drops the remainder: with 1000 split over 3 columns, each
                // column gets 333.
                int colWidth = pageColumnWidth/columns.size();
                for(int i = 0; i < columns.size(); i++) {
                    HashMap col = FcJSONUtility.getMapFromObject(columns.get(i));
                    isPhotoAttributePresent=ExportUtil.isPhotoAttribute(col);
                    tableColwidths[i + additionalCols] = colWidth;
                }  
            }
            
            boolean isNewSheet = inputParams.get("isNewSheet") != null? (Boolean)inputParams.get("isNewSheet"):false;
            sheetName = inputParams.get("SHEET_NAME") != null ? (String) inputParams.get("SHEET_NAME") : getTempFileName(null);
            if(isNewSheet ||  serialNo == 1){
            	// For isNewSheet, the sheet is named after the selected-input header value. One
            	// leading and one trailing apostrophe are removed because xlsx sheet names may not
            	// begin or end with one.
            	if(isNewSheet){
            		Map headerParams = (Map)inputParams.get("HEADER_PARAMS");
            		sheetName = ExportUtil.getReportName((String)headerParams.get(rb.getString("admp.reports.common.text.selected_input")), rb, true);
            		if(sheetName.charAt(0)=='\''){
            			sheetName=sheetName.substring(1);
            		}
            		if(sheetName.charAt(sheetName.length()-1)=='\''){
            			sheetName=sheetName.substring(0,sheetName.length()-1);
            		}
            	}
            	// Restarts overflow numbering for this report. getSheetName with isNew true picks
            	// a free shortened name when the name has 30 or more characters.
            	sheetCount = 0;
            	sheetName = getSheetName(sheetName, null, true);
            	createSheetAndSetWidth(tableColwidths);
            }
            else {
                // A continuation page keeps the current sheet and creates one only if none exists
                // yet, for example when the first call already had serialNo above 1.
                sheetName = getSheetName(sheetName, null, false);
                if (sheet == null) 
                {
            		createSheetAndSetWidth(tableColwidths);
                }
            }
            // A negative last-row index for an empty sheet is clamped to 0, so the first record
            // row on a continuation page is lastRow+1.
            int rowCount = sheet.getLastRowNum() < 0 ? 0 : sheet.getLastRowNum(); 
            if(serialNo ==1){
                if(showLogo){
                    addLogoAndTitle(inputParams);
                }
                if(enableDescription){
                    addDescriptionAndTime(inputParams, showLogo?3:0);
                }
                // The header row goes directly below the logo and description rows. For example,
                // logo rows 0 to 2 and description rows 3 and 4 put the header row at 5 and the
                // first record at 6.
                rowCount = sheet.getLastRowNum() > 0 ?  sheet.getLastRowNum() + 1 : 0;
                // Management, risk and workflow request exports with a logo are pushed three more
                // rows down, so their header row starts lower.
                if(showLogo && (inputParams.getOrDefault("reportList", "").equals("mgmt")|| inputParams.getOrDefault("isRisk", false).equals(true) || inputParams.getOrDefault("isWFRequestExport", false).equals(true)) && this.EXPORT_TYPE.equalsIgnoreCase("xlsx")){
                    rowCount += 3;
                }
                addHeaderRow(rowCount,showSerialNo,columns);
            }
            
            loginId = 1L;
            if(inputParams.containsKey("loginId")){
                loginId = (Long) inputParams.get("loginId");
            }
            String viewOf = "default";
            // Relational columns whose ATTRIB_LDAP_NAME matches viewOf are read from the record
            // itself rather than from the multi-value table.
            if(inputParams.containsKey("viewOf")){
                viewOf = (String) inputParams.get("viewOf");
            }
            boolean  isPhotoAttribute=false; 
            // Keeps the base name so that every overflow sheet is numbered from it (base1, base2,
            // ...) rather than from the previous overflow name.
            String TempSheetName = sheetName;
            for(int i = 0; i < list.size(); i++) {
                // Checked before each record, so a long value split over several rows can take a
                // sheet past the limit. The new sheet gets the same widths, logo, description and
                // header row. serialNo is not reset, so numbering continues across sheets.
                if (sheet.getLastRowNum() >= MAX_ROW_COUNT) {	                
                	sheetCount++;
                    sheetName = getSheetName(TempSheetName, sheetCount, true);
                    createSheetAndSetWidth(tableColwidths);
                    if(showLogo){
                        addLogoAndTitle(inputParams);
                    }
                    if(enableDescription){
                        addDescriptionAndTime(inputParams, showLogo?3:0);
                    }
                    rowCount = sheet.getLastRowNum() > 0 ?  sheet.getLastRowNum() + 1 : 0;
                    addHeaderRow(rowCount,showSerialNo,columns);
                } 
                Map result = FcJSONUtility.getMapFromObject(list.get(i));
                Hashtable multipleValuesHash = null;
                // Records are matched to their multi-value entry by the tableKey field, read from
                // inputParams if it is still unset. An OBJECT_ID key falls back to OBJECT_GUID
                // when the record has no OBJECT_ID.
                if(multipleValuesSids != null && !multipleValuesSids.isEmpty()) {
                    if(tableKey == null) {
                        tableKey = (String) inputParams.get("tableKey");
                    }
                    Object uniqId = result.get(tableKey);
                    if(uniqId == null && tableKey != null && tableKey.equals("OBJECT_ID")) {
                        uniqId = result.get("OBJECT_GUID");
                    }
                    multipleValuesHash = (Hashtable) multipleValuesSids.get(uniqId);
                }
                int columnCount =0;
           	
                // Deepest row used by any split value in this record; when it is nonzero, the next
                // record starts below it instead of on the next row.
                int lastUsedRow =0;
                SXSSFRow row = sheet.createRow(++rowCount);
                if(showSerialNo){
                    SXSSFCell cell = row.createCell(columnCount++);
                    cell.setCellStyle(getCellStyle());
                    cell.setCellValue((serialNo));
                }
                // Incremented even when the serial column is hidden, so a later visible numbering
                // stays aligned with the record position.
                serialNo++;
                
                for(int j = 0; j < columns.size(); j++) {
                    HashMap col = FcJSONUtility.getMapFromObject(columns.get(j));
                    String value = "";
		    Date date = null;
                    // Relational columns (RELATIONAL_TYPE not 0, not the viewOf attribute) take
                    // their value from the record's multi-value table. When showHyphen is on, a
                    // blank value becomes "-"; when it is off, a lone "-" becomes empty.
                    if(col.get("RELATIONAL_TYPE")!=null && (Integer)col.get("RELATIONAL_TYPE")!=0 && !viewOf.equalsIgnoreCase((String)col.get("ATTRIB_LDAP_NAME")) && multipleValuesHash != null) {
                        value = getValue(multipleValuesHash, (Integer)col.get("ATTRIB_ID"));
                        if(!showHyphen && value.trim().equals("-")) {
                            value = "";
                        }
                        else if(showHyphen && value.trim().isEmpty()) {
                            value = "-";
                        }
                    }
                    else {
                    	Object val = null;
                        if(col.get("ATTRIB_ID") != null) {
                            Integer attribId = (Integer)col.get("ATTRIB_ID");
                            val = result.get(attribId);
                            isPhotoAttribute=ExportUtil.isPhotoAttribute(col);
							Long attributeType = (Long) col.get("DATA_HANDLER_TYPE");
                                String attributeTableName = (String) (String) col.get("TABLE_NAME");
                                // The raw value is first turned into display text by
                                // fieldCustomization. Attributes in
                                // ReportConstants.DATE_TYPE_ATTRIBUTES_LIST, and CustomDetails
                                // attributes with handler type 9 or 10, are then parsed into a
                                // Date. Type 10 is skipped when its stored data type is BIGINT,
                                // while type 9 is always parsed. A value that fails to parse
                                // leaves date null, and the cell falls back to text.
                                val = val == null ? null : ExportUtil.fieldCustomization(attribId, val.toString(), rb, loginId, false);
                                    if(val != null && Arrays.asList(ReportConstants.DATE_TYPE_ATTRIBUTES_LIST).contains(attribId)){
                                            date = getDateValue(val.toString(),loginId);
					} 					
				else if(val != null && attributeTableName != null && attributeTableName.contains("CustomDetails") && attributeType != null && (attributeType.equals(9L) || attributeType.equals(10L))){
				    String dataType="";
				    if(attributeType.equals(10L)){
				        if(attribIdVsDataType.containsKey(attribId)){
				            dataType =(String) attribIdVsDataType.get(attribId);
				        }else{
				            dataType = SingleObjectModificationUtil.getDataType(attribId);
				            attribIdVsDataType.put(attribId,dataType);
				        }
				    }
				    if(!dataType.equalsIgnoreCase("BIGINT")){
					date = getDateValue(val.toString(),loginId);
				    }
				}
                        }
                        else if(col.get("ATTRIB_COLUMN_NAME") != null) {
                            // Columns without an ATTRIB_ID are read from the record by their
                            // ATTRIB_COLUMN_NAME key.
                            String columnName = (String)col.get("ATTRIB_COLUMN_NAME");
                            val = result.get(columnName);
                            isPhotoAttribute=ExportUtil.isPhotoAttribute(col);
                        }
                        // A missing value becomes "-" or an empty string depending on showHyphen,
                        // and present values are normalised the same way as relational ones.
                        if(val == null) {
                            if(showHyphen) {
                                value = "-";
                            }
                            else {
                                value = "";
                            }
                        }
                        else {
                            value = val.toString();
                            if(!showHyphen && value.trim().equals("-")) {
                                value = "";
                            }
                            else if(showHyphen && value.trim().isEmpty()) {
                                value = "-";
                            }
                        }
                    }
                    if(value.length()>32767){
                        // cell text is limited to 32767 characters, so the value is split over consecutive rows
                        int columnIndex = columnCount++;
                        int rowCnt = rowCount;
                        int k=1;
                        int j1 = 0;
                        int j2 = (k * 32767 -1);
                        SXSSFRow r = row;
                        // Example: a 70000-character value fills the same column on three rows,
                        // with characters 0 to 32766 on rowCount, 32767 to 65533 on rowCount+1 and
                        // 65534 to 69999 on rowCount+2. Rows already created by an earlier split
                        // column are reused and others are created, so lastUsedRow ends at
                        // rowCount+2.
                        while(j2!=value.length()-1){
                            j2 = (k * 32767 -1);
                            if(value.length()<=j2){
                                j2=value.length()-1;
                            }
                            String tempValue = value.substring(j1,j2+1);
                            SXSSFCell cell = r.createCell(columnIndex);
                            cell.setCellStyle(getCellStyle());
                            cell.setCellValue(tempValue);
                            k++;
                            j1=j2+1;
                            // Stops once the chunk ending at the last character has been written,
                            // so no empty row is added after it.
                            if(j2==value.length()-1){
                                break;
                            }
                            else if(sheet.getRow(rowCnt+1)!=null){
                                r = sheet.getRow(++rowCnt);   
                            }
                            else{
                                r = sheet.createRow(++rowCnt);
                            }    
                        }
                        // Keeps the deepest row over all split columns of the record.
                        if(lastUsedRow<rowCnt){
                            lastUsedRow=rowCnt;
                        }
                    }
                    else if(isPhotoAttribute){
                        // The cell gets only a border style and no text; the picture is placed
                        // over it. When the image file is missing, the export logs it and uses a
                        // default avatar image instead.
                        value = ExportUtil.getImagePath(this.EXPORT_TYPE, value,rb);
                        SXSSFCell cell = row.createCell(columnCount++);
                        cell.setCellStyle(getCellStyle());
                        InputStream is = null;
                        try{
                            is = new FileInputStream(value.replace("\"", ""));
                        }catch(FileNotFoundException ex){
                            logger.info("Issue occurred while printing photo attribute : "+value);
                            value=ExportUtil.getImagePath(this.EXPORT_TYPE, "../webapps/adsm/emberapp/assets/images/avatar.png",rb);
                            is = new FileInputStream(value.replace("\"", "")); 
                        }
                        byte[] bytes = IOUtils.toByteArray(is);
                        is.close();

                        SXSSFDrawing drawing1 = sheet.createDrawingPatriarch();
                        // Anchored to this cell; resize(1.0, 1.0) then sets the picture to its
                        // natural size, replacing the one-cell end.
                        XSSFClientAnchor anchor1 = new XSSFClientAnchor(0,0,0,0,cell.getColumnIndex(),cell.getRowIndex(),cell.getColumnIndex()+1,cell.getRowIndex()+1);
                        int pictureIndex1 = workbook.addPicture(bytes, Workbook.PICTURE_TYPE_PNG);
                        SXSSFPicture picture1 = drawing1.createPicture(anchor1, pictureIndex1);
                        picture1.resize(1.0,1.0);
                        // Reset so the next column is not drawn as a picture unless its own check
                        // sets the flag again.
                        isPhotoAttribute = false;
                    }
                    else{
                        SXSSFCell cell = row.createCell(columnCount++);
                        // dateStyle is built once with the first call's date-time format and
                        // shared by all later date cells; it is left-aligned and bordered like the
                        // text cells.
                        if(date != null){
                            if(dateStyle == null) {
                                dateStyle = workbook.createCellStyle();
                                CreationHelper creationHelper = workbook.getCreationHelper();
                                dateStyle.setDataFormat(creationHelper.createDataFormat().getFormat(format));
                                setBorderStyle(dateStyle);
                                dateStyle.setAlignment(HorizontalAlignment.LEFT);
                            }
                            cell.setCellValue(date);
                            cell.setCellStyle(dateStyle);
                        }
                        else{
                            cell.setCellStyle(getCellStyle());
                            cell.setCellValue(value);
                        }
                    }
                }
                
                // Moves the next record below all rows used by this record's split values.
                if(lastUsedRow!=0){
                    rowCount=lastUsedRow;
                }
                
                // On records 0, 100, 200 and so on, all but the last 20 rows are written out to
                // temporary storage; flushed rows can no longer be fetched with getRow or changed.
                if(i % 100 == 0) {
                    sheet.flushRows(20);
                }
            }
            return 1;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return 0;      
    }
    
    /**
     * Keeps sheet names below 30 characters. For a shorter name, sheetCount (if given) is
     * appended, and the result is shortened through a recursive call if it reaches 30. A name of
     * 30 or more characters is cut and given a number. With isNew true, it takes the first number
     * whose name is free: for a 35-character name, 29 characters plus "1", then "2" if that is
     * taken. With isNew false, it searches among numbers up to the sheet count and returns the
     * number before the first free one.
     */
    String getSheetName(String sheetName, Integer sheetCount, Boolean isNew){
        if(sheetName.length() >= 30){
            int i = 1;
            while (i <= workbook.getNumberOfSheets() || isNew) {
                String str = String.valueOf(i);
                sheetName = sheetName.substring(0,(30-str.length())) + str;
                if (workbook.getSheet(sheetName) == null) {
                    if(!isNew){
                        sheetName = sheetName.substring(0,(30-str.length())) + (i-1);
                    }
                    break;
                }
                i++;
            }		
        }
        else if(sheetCount != null){
            // Example: "Users" with count 2 becomes "Users2".
            String tempSheetName = sheetName + sheetCount;
            if(tempSheetName.length()>=30){
                sheetName = getSheetName(tempSheetName, null, true);
            }
            else{
                sheetName = tempSheetName;
            }
        }
        return sheetName;
    }

    /**
     * Creates the sheet named by the sheetName field and makes it current, then applies the column
     * widths and default row height. The same IllegalStateException retry as in fillSummaryReport
     * applies.
     */
    private void createSheetAndSetWidth(int[] tableColwidths) {
        try{
            sheet = workbook.createSheet(sheetName);
        } catch(IllegalStateException ex){
            ex.printStackTrace();
            String tempDirPath = System.getProperty("Djava.io.tmpdir");
            File tempDir = new File(tempDirPath);
            if(!tempDir.exists()){
                tempDir.mkdirs();
                sheet = workbook.createSheet(sheetName);
            }
        }
        setColumnWidth(tableColwidths);
    }
    
    /**
     * Appends a header row directly below the current last row, then one row per record, all with
     * bordered styles. Numbering starts at the serialNo parameter or 1. A missing value is always
     * shown as "-". This method applies no widths and no row limit. It returns 1, or 0 after
     * printing any exception.
     */
    public int exportSummaryPage(Map inputParams, ArrayList columns, ArrayList list) throws Exception
    {
        try{
	    boolean showSerialNo = !(inputParams.get("showSerialNumber") != null) || (Boolean)inputParams.get("showSerialNumber");
	    int serialNo = 1;
            if(showSerialNo && inputParams.get("serialNo") != null) {
                serialNo = (Integer)inputParams.get("serialNo");
            }
            int rowCount = sheet.getLastRowNum()+1;
            SXSSFRow headerRow = sheet.createRow(rowCount);
            int headerColCount = 0;
            if(showSerialNo){
                SXSSFCell cell = headerRow.createCell(headerColCount++);
                cell.setCellStyle(getHeaderCellStyle());
                cell.setCellValue(rb.getString("admp.reports.common.export.Serial_no"));
            }
            for(int i=0; i<columns.size(); i++)
            {
                Map col = FcJSONUtility.getMapFromObject(columns.get(i));
                String colName = rb.getString((String)col.get("ATTRIB_DISP_NAME"));
                SXSSFCell headerCell = headerRow.createCell(headerColCount++);
                headerCell.setCellStyle(getHeaderCellStyle());
                headerCell.setCellValue(colName);
            }
            
            for(int i = 0; i < list.size(); i++) {
                Map result = FcJSONUtility.getMapFromObject(list.get(i));
                int columnCount =0;
		
                SXSSFRow row = sheet.createRow(++rowCount);
                if(showSerialNo){
                    SXSSFCell cell = row.createCell(columnCount++);
                    cell.setCellStyle(getCellStyle());
                    cell.setCellValue((serialNo++));
                }
                
                for(int j = 0; j < columns.size(); j++) {
                    Map col = FcJSONUtility.getMapFromObject(columns.get(j));
                    String value = "";
		    Object val = null;
                    if(col.get("ATTRIB_ID") != null) {
                        Integer attribId = (Integer)col.get("ATTRIB_ID");
                        val = result.get(attribId);
                    }
                    else if(col.get("ATTRIB_COLUMN_NAME") != null) {
                        String columnName = (String)col.get("ATTRIB_COLUMN_NAME");
                        val = result.get(columnName);
                    }
                    if(val == null) {
                            value = "-";
                    }
                    else {
                            value = val.toString();
                    }
                    SXSSFCell cell = row.createCell(columnCount++);
                    cell.setCellStyle(getCellStyle());
                    cell.setCellValue(value);
                }
            }                
            return 1;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return 0;       
    }
    
    @Override
    public void mergeFiles(ArrayList fileNameList, OutputStream outputStream, String password,String exportFileName)throws Exception
    {
        // With a password, the workbook is encrypted into a temp file under product.home (or
        // server.home when it is unset), copied to outputStream and deleted. Without one, it is
        // written to outputStream only when the stream is not null.
        if(password != null && !password.isEmpty()){
            
            try{
                String productHome = System.getProperty("product.home");
                if (productHome == null)
                {
                    productHome = System.getProperty("server.home");
                }
                // The millisecond timestamp in the file name keeps concurrent exports from sharing
                // a temp file.
                String outputFile = productHome+File.separator+"temp"+File.separator+"jaspertemp"+File.separator+"ADMPReport_"+System.currentTimeMillis()+".xlsx";
                this.save(outputFile, password);
                ExportUtil.saveExportedFile(outputFile, null, null,outputStream);
                FileManager.deleteFile(outputFile);
            }
            catch(Exception e){
                throw e;
            }
        }
		else if(outputStream != null){
		workbook.write(outputStream);
		}
        try{
		// dispose removes the temporary files behind streamed rows. Close failures are only
		// printed, so the fields below are still cleared.
		workbook.dispose();
		workbook.close();
	    }catch(Exception e){
            System.out.println("Exception occured"+e.getMessage());
        }
        // Styles belong to the closed workbook and must be cleared with it, so a later
        // setInputParams and the next export build fresh ones.
        headerStyle = null;
        cellStyle = null;
        dateStyle = null;
        workbook = null;
        cellStyle = null;    
    }
    
    /**
     * Writes the workbook with standard encryption into an OLE2 container saved as filename. The
     * encrypted stream is closed before writeFilesystem, because the encryptor completes the
     * package only when that stream closes. Errors are printed and rethrown.
     */
    public void save(String filename, String pwd) throws Exception
    {
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            EncryptionInfo encryptionInfo = new EncryptionInfo(EncryptionMode.standard);
            Encryptor encryptor = encryptionInfo.getEncryptor();
            encryptor.confirmPassword(pwd);

            try (FileOutputStream fos = new FileOutputStream(filename)) {
                try (OutputStream encryptedOutputStream = encryptor.getDataStream(fs)) {
                    workbook.write(encryptedOutputStream);
                }

                fs.writeFilesystem(fos);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    
    /**
     * The summary sheet name is always the localised report-summary text; the argument is not
     * read.
     */
    @Override
    protected String getSummaryFileName(String fileName) {
        return rb.getString("admp.reports.common.export.report_summary");    
    }
    
    /**
     * Gives the report name, with " n" appended once overflow sheet n has been opened, passed
     * through ExportUtil.getReportName.
     */
    @Override
    protected String getTempFileName(String fileName) {
        if(sheetCount == 0){
            return ExportUtil.getReportName(reportName, rb, true);
        }
        return ExportUtil.getReportName(reportName+ " "+sheetCount, rb, true);
    }
    
    /**
     * The default row height is 28 points, or 56 when a photo column is present. Widths are scaled
     * by 40 and capped at 65280, the largest column width, which is 255 characters. Example: 225
     * becomes 9000 (about 35 characters), and 2000 would be 80000, so it is capped.
     */
    private void setColumnWidth(int[] tableColwidths){
        short height = 28;
        if(isPhotoAttributePresent){
           height = 56;
        }
        sheet.setDefaultRowHeightInPoints(height);
         
        for(int i=0;i<tableColwidths.length;i++){
            int width = 65280;
            width = tableColwidths[i] * 40 > width?width:tableColwidths[i] * 40;
            sheet.setColumnWidth(i, width);
        }
    }
    
    /**
     * White text on a solid dark grey fill with the shared thin borders; created once per
     * workbook.
     */
    private CellStyle getHeaderCellStyle(){
        
        if(headerStyle == null) {
            headerStyle = workbook.createCellStyle();
            headerStyle.setFillForegroundColor(IndexedColors.GREY_80_PERCENT.getIndex());
            headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            Font headerFont = workbook.createFont();
            headerFont.setColor(IndexedColors.WHITE.getIndex());
            headerStyle.setFont(headerFont);
            setBorderStyle(headerStyle);
        }
        return headerStyle;
    
    }
    
    /**
     * Plain cell style with only the shared thin borders, created once per workbook.
     */
    private CellStyle getCellStyle(){
        
        if(cellStyle == null){
            cellStyle = workbook.createCellStyle();
            setBorderStyle(cellStyle);
        }
        return cellStyle;
    }
    
    /**
     * Gives each style a thin dark-green border on all four sides; used by the header, cell and
     * date styles.
     */
    private void setBorderStyle(CellStyle cellStyle){
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);            
        cellStyle.setBottomBorderColor(IndexedColors.DARK_GREEN.getIndex());
        cellStyle.setTopBorderColor(IndexedColors.DARK_GREEN.getIndex());
        cellStyle.setLeftBorderColor(IndexedColors.DARK_GREEN.getIndex());
        cellStyle.setRightBorderColor(IndexedColors.DARK_GREEN.getIndex());
    }
    /**
     * Writes a header row at rowCount, in the same layout as the table header in
     * exportSummaryPage: an optional localised serial-number title, then each column's localised
     * display name, all in the header style.
     */
    private void addHeaderRow(int rowCount, boolean showSerialNo, ArrayList columns){
        
        SXSSFRow headerRow = sheet.createRow(rowCount);
        int headerColCount = 0;
        if(showSerialNo){
            SXSSFCell cell = headerRow.createCell(headerColCount++);
            cell.setCellStyle(getHeaderCellStyle());
            cell.setCellValue(rb.getString("admp.reports.common.export.Serial_no"));
        }
        for(int i=0; i<columns.size(); i++)
        {
            Map col = FcJSONUtility.getMapFromObject(columns.get(i));
            String colName = rb.getString((String)col.get("ATTRIB_DISP_NAME"));
            SXSSFCell headerCell = headerRow.createCell(headerColCount++);
            headerCell.setCellStyle(getHeaderCellStyle());
            headerCell.setCellValue(colName);
        }
    
    }

	/**
	 * Returns null for the must-change-at-next-logon and never-expires texts, for "-" and "0", and
	 * for any value the user's date format cannot parse (logged at info level). Callers treat null
	 * as "write the text as is".
	 */
	public Date getDateValue(String value, Long loginId){
        Date date = null;
	    try{
            	if(!value.equalsIgnoreCase(rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon")) && !value.equalsIgnoreCase(rb.getString("admp.reports.user.pwd_exp_date.never_expires")) && !value.equalsIgnoreCase(rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon")) && !value.equalsIgnoreCase("-") && !value.equalsIgnoreCase("0")){
                	if(simpleDateFormatObj == null) {
						simpleDateFormatObj = DateTimeUtil.getDateFormat(loginId);
					}
                	date = simpleDateFormatObj.parse(value);
            	}
        }catch(Exception e){
            logger.info("Exception occured while converting date value from String to Date type. Value is : "+value);
        }
        return date;
    }

	/**
	 * Runs exportReport once per task result, with SHEET_NAME set to the request type of the
	 * summary entry whose taskId matches. Whether exportReport starts a new sheet still depends on
	 * serialNo and isNewSheet in the same shared inputParams. It then writes the whole workbook to
	 * the path in "filename" and returns the sheet count, or 0 when an exception occurs first.
	 */
	@Override
	public int exportWFRequestReport(Map inputParams, ArrayList taskSummaryColumns, Hashtable taskSummaryColumnWidths,ArrayList taskSummaryData,ArrayList<ExportDataSource> taskResultData) throws Exception {
		
	    int pagesCount=0;
	    try{
		for(ExportDataSource exportDS : taskResultData){
		    ArrayList resultColumns = exportDS.getColumns();
		    ArrayList resultList = exportDS.getExportData();
		    Hashtable multipleValuesSids = exportDS.getMultipleValuesSids();
		    Hashtable resultColumnWidths = exportDS.getColumnWidths();
		    Long taskId = exportDS.getWFTaskID();
		    // The temp name is used when no summary entry matches the task id.
		    sheetName = getTempFileName(null);
		    
		    //Get the request type using the task id
		    Iterator taskIterator = taskSummaryData.iterator();
		    // The first summary entry with an equal Long taskId supplies the request type; later
		    // matches are ignored.
		    while(taskIterator.hasNext()){
			Properties summaryProps = (Properties) taskIterator.next();
			Long id = (Long) summaryProps.get("taskId");
			if(id.equals(taskId)){
			    sheetName = (String) summaryProps.get(WorkFlowClientUtil.REQUEST_TYPE_COLUMN);
			    break;
			}
		    }
		    
		    /*
		     * Do not override the sheet. So, rename it using a number
		     */
		    if(workbook.getSheet(sheetName) != null){
			// Example: when "Create User" exists, the next sheet becomes "Create User 2", then
			// "Create User 3".
			int count = 2;
			String alterSheetName = sheetName+" "+count;
			while(workbook.getSheet(alterSheetName) != null){
			    count++;
			    alterSheetName = sheetName+" "+count;
			}
			sheetName = alterSheetName;
		    }
		    // exportReport reads the sheet name from this key, and the key stays in the shared map
		    // for the next task.
		    inputParams.put("SHEET_NAME", sheetName);
		    exportReport(inputParams, resultColumns, resultList, multipleValuesSids, resultColumnWidths);
		}
		// Counts every sheet in the workbook, including overflow sheets and any created before
		// this call.
		pagesCount = workbook.getNumberOfSheets();
		try (OutputStream outputStream = new FileOutputStream((String) inputParams.get("filename"))) {
		    workbook.write(outputStream);
		}
	    }
	    catch(Exception e){
		e.printStackTrace();
	    }
	    return pagesCount;
	}

	/**
	 * Writes three rows at row, row+1 and row+2, each with a bold label in column A and a value in
	 * column B: workflow status, request status and request id, taken from wfStatus, reqStatus and
	 * requestId. A new bold font and style are added to the workbook on each call.
	 */
	private void addWFRequestStatus(Map inputParams, int row)
	{
	    try{
		//add request details
                String workFlowStatus = (String)inputParams.get("wfStatus");
                String requestStatus = (String)inputParams.get("reqStatus");
                String requestId = (String)inputParams.get("requestId");
                
            //Create a new font and alter it.
                Font boldFont = workbook.createFont();
                boldFont.setBold(true);

                CellStyle boldStyle = workbook.createCellStyle();
                boldStyle.setFont(boldFont);

                SXSSFRow statusRow = sheet.createRow(row++);
                SXSSFCell statusCell = statusRow.createCell(0);
                statusCell.setCellValue(rb.getString("admp.workflow.attrib_disp_name.workflow_status"));
                statusCell.setCellStyle(boldStyle);
                
                statusCell = statusRow.createCell(1);
                statusCell.setCellValue(workFlowStatus);

                statusRow = sheet.createRow(row++);
                statusCell = statusRow.createCell(0);
                statusCell.setCellValue(rb.getString("admp.workflow.attrib_disp_name.request_status"));
                statusCell.setCellStyle(boldStyle);
                
                statusCell = statusRow.createCell(1);
                statusCell.setCellValue(requestStatus);

                statusRow = sheet.createRow(row++);
                statusCell = statusRow.createCell(0);
                statusCell.setCellValue(rb.getString("admp.workflow.robo_requester.history.request_id"));
                statusCell.setCellStyle(boldStyle);
                
                statusCell = statusRow.createCell(1);
                statusCell.setCellValue(requestId);
	    }
	    catch(Exception ex){
		ex.printStackTrace();
	    }
	}
}
