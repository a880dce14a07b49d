/*
 * Builds report exports as PDF files using the com.lowagie PDF API. Each export call stores its
 * input map, runs initialize to size the page, open a writer on the target file and load fonts,
 * then registers PdfPageHandler, writes a logo and description block and one or more tables,
 * closes the document and returns the writer's page number. fillSummaryReport writes a separate
 * summary file and keeps its page count in summaryPageSize. mergeFiles later concatenates the part
 * files, optionally encrypted, and builds an outline from bookMarkParams using that count. The
 * document, writer, fonts, page width and header table are instance fields that each export call
 * overwrites.
 */
package com.adventnet.sym.adsm.common.webclient.export;

import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.webclient.workflow.WorkFlowClientUtil;
import com.lowagie.text.Anchor;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfFormXObject;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class ADMPPdfExport extends ADMPExport
 {
	 protected PdfWriter writer;
	 /**
	  * Built by addPageHeader only when descriptions are enabled and the page is not a summary
	  * page. Its total height sets the top margin, and it is handed to PdfPageHandler.
	  */
	 private PdfPTable pageHeader;
	 protected Document doc;
	 protected PdfFormXObject template;
	 protected BaseFont boldFont;
	 protected BaseFont defaultFont;
	 private Map inputParams;
	 /**
	  * True only while fillSummaryReport runs; it is set at its start and reset in its finally
	  * block. It forces a 595-point width, a 30-point top margin, no page header and a 30-wide
	  * serial column.
	  */
	 private boolean isSummaryPage=false;
	 /**
	  * Width in points of every page, never below 595. It feeds the header column widths and the
	  * width percentages of the description and link tables.
	  */
	 protected float pageWidth;
	 protected int AddToPgNumber;
	 protected String filename;	 
	 protected boolean showLogo;
	 protected boolean enableDescription;
	 protected boolean ignorePagination;
	 protected Font linkFont;
	 /**
	  * Page count of the last summary file written by fillSummaryReport. generateBookmarks treats
	  * it as the number of pages that come before the first report part; it is 1 if no summary was
	  * written.
	  */
	 protected int summaryPageSize=1;
	 /**
	  * Each entry is a Hashtable with a "Key" title and either an Integer "Count" of pages or a
	  * "Child" list of Hashtables, each with its own Key and Count. When this is null, mergeFiles
	  * adds no outline.
	  */
	 protected  ArrayList bookMarkParams = null;
     /**
      * Tells generateBookmarks whether the merged file starts with summary pages, which adds a
      * summary bookmark and shifts every later target by summaryPageSize.
      */
     protected boolean isSummaryPageExists=true;

	 /**
	  * backgroundColor fills table header cells and the workflow status box, borderColor outlines
	  * data cells made by the one-argument getCell, and headerFontColor is the header text colour.
	  */
	 static Color backgroundColor = new Color(85,96,103);
	 static Color borderColor = new Color(240,240,240);
	 static Color headerFontColor = Color.WHITE;	
	 public ADMPPdfExport()
	   {
		  // EXPORT_TYPE serves as the extension in generated file names and is passed to
		  // ExportUtil for logo and image lookup.
		  EXPORT_TYPE="pdf";
	   }
	 @Override
 public void mergeFiles(ArrayList fileNameList,OutputStream outputStream,String password,String exportFileName) throws Exception 
 {
	 // Declared outside the try so the finally block can still close the last reader if copying a
	 // page fails.
	 PdfReader reader=null;
	 Document document=null;
	 try
	 {
		 document = new Document();
		 // With no stream supplied, output goes to a new file named exportFileName. The stream is
		 // closed here in either case.
		 if(outputStream==null){
			 outputStream = new FileOutputStream(exportFileName);
		 }
		 PdfCopy copy = new PdfCopy(document,outputStream);
		 // The same password becomes both the user and the owner password, and only printing is
		 // allowed. It has to be set before document.open. A null or empty password leaves the
		 // output unencrypted.
		 if(password != null && !password.isEmpty()){
			 copy.setEncryption(PdfWriter.ENCRYPTION_AES_128, password, password, PdfWriter.ALLOW_PRINTING);
		 }
		 document.open();
		 // Files are appended in list order with every page from 1 to getNumberOfPages.
		 // generateBookmarks relies on this order when it adds up page counts.
		 for(Object filename:fileNameList){
			 reader = new PdfReader((String) filename);	            
	            for (int pageNum = 1; pageNum <= reader.getNumberOfPages(); pageNum++) {
	            	copy.addPage(copy.getImportedPage(reader, pageNum));
	            }
	        	reader.close();
		 }
   		 // Outlines must be on the copy before document.close, because closing writes the final
   		 // PDF.
   		 generateBookmarks(copy);
	      document.close();
	      outputStream.close();
	 }
	 catch(Exception e)
	 {
		 e.printStackTrace();
		 throw e;
	 }
	 finally
	 {
		 // The first close that throws skips the remaining ones. Its message is printed and not
		 // rethrown, so an exception from the try block still reaches the caller.
		 try
		 {
			 if(writer!=null)
			 {
				 writer.close();
			 }	    		 
			 if(reader!=null){
				 reader.close();
			 }
			 if(document!=null)
			 {
				 document.close();
			 }
			 if(outputStream!=null)
			 {
				 outputStream.close();
			 }	    	    	 
		 }
		 catch(Exception e)
		 {
			 System.out.println(e.getMessage());
		 }
	 }

 } 
	 
 	/**
 	 * The current milliseconds are inserted between the base name and the extension, e.g. "rep"
 	 * becomes "repSummary_<millis>.pdf".
 	 */
 	@Override
 protected String getSummaryFileName(String fileName) {
 		return fileName+"Summary_"+System.currentTimeMillis()+"."+EXPORT_TYPE;
}
 /**
  * A random UUID keeps temp names distinct when several exports share a base name.
  */
 @Override
	 protected String getTempFileName(String fileName) {
		 return fileName+"Export_"+UUID.randomUUID().toString()+"."+EXPORT_TYPE;
	 }	   
	 public Paragraph getParagraph(String text)
	 {		 
		 return getParagraph(text,null);
	 }
	 
	 /**
	  * Always uses defaultFont at size 10, so it must run after initialize has loaded the fonts. A
	  * null colour keeps the font's default colour.
	  */
	 public Paragraph getParagraph(String text,Color fontColor)
	 {		 
		 Paragraph paragraph=new Paragraph(text,getFont(defaultFont,10,fontColor));
		 return paragraph;
	 }
	 
	 /**
	  * Creates a new Font on every call, so a caller may change the result without affecting other
	  * cells.
	  */
	 public Font getFont(BaseFont baseFont,float fontSize,Color color)
	 {
		 Font font = new Font(baseFont);
		 font.setSize(fontSize);
		 if(color!=null)
		 {
			 font.setColor(color);
		 }
		 return font;
	 }	
	 
	 /**
	  * The path from ExportUtil may contain double quotes, which are stripped only for the
	  * existence check. It returns "" when the file is missing, null when ExportUtil gives null,
	  * and otherwise the unstripped path, so callers strip the quotes again.
	  */
	 public String getLogoPath()
	 {
		String logoPath = ExportUtil.getLogoPath(EXPORT_TYPE);
		if(logoPath!=null) {
			File logoFile = new File(logoPath.replace("\"",""));
            if(!logoFile.exists()) {
            	return "";
    	    }
		}
		return logoPath;
	 }
	 
	 /**
	  * The order here matters. The page width must be known before the header is built, and the
	  * header height must be known before the margins are set. The writer must exist before
	  * doc.open(). Fonts are loaded before the header is built, so the header cells built in
	  * addPageHeader use the current locale's font.
	  */
	 public void initialize() throws Exception
	 {
		 // When a key is absent, showDescription defaults to true, IS_IGNORE_PAGINATION to false
		 // and showLogo to true. A present value must be a Boolean or the cast fails.
		 enableDescription=inputParams.get("showDescription") != null ? (Boolean)inputParams.get("showDescription") : true;
		 ignorePagination=inputParams.get("IS_IGNORE_PAGINATION") != null ?(Boolean)inputParams.get("IS_IGNORE_PAGINATION") : false;
		 showLogo=inputParams.get("showLogo") != null ? (Boolean)inputParams.get("showLogo") : true;

		 AddToPgNumber=inputParams.get("AddToPgNumber") != null ? (Integer)inputParams.get("AddToPgNumber"):0;
		 		
		 // pageWidth is read as an Integer. For example, absent or 400 gives 595, while 1200 stays
		 // 1200. A summary page is always 595 wide, and the height is always 842.
		 pageWidth=0;
		 if(inputParams.get("pageWidth")!=null){
			 pageWidth=(Integer)inputParams.get("pageWidth");
		 }
		 if(pageWidth<595 || isSummaryPage){
			 pageWidth=595;  //595 is the width of a portrait A4 page.
		 }
		 if(inputParams.get("tableKey")!=null){
			 tableKey = (String)inputParams.get("tableKey");
		 }
		 filename=(String)inputParams.get("filename");
		 doc = new Document(new Rectangle(pageWidth, 842));
		 // Creates or truncates the file named by the "filename" input. The writer must be bound
		 // to doc before doc.open.
		 writer=PdfWriter.getInstance(doc,new FileOutputStream(filename));
		 HashMap<String,BaseFont> fonts=ExportUtil.getFonts((Locale)inputParams.get("locale"),(Long)inputParams.get("loginId"));
		 defaultFont=fonts.get("defaultFont");
		 boldFont=fonts.get("defaultBoldFont");
		 linkFont=new Font(defaultFont, 10, Font.NORMAL, Color.BLUE);
		 addPageHeader();
		 // Left, right and bottom margins are fixed at 30. The top margin depends on the header
		 // just built.
		 doc.setMargins(30, 30,calculateMarginTop(),30); // left, right,top,bottom
		 doc.open();
	 }
	 
	 /**
	  * The top margin is 30 without a header, otherwise the header height plus 20; a header 60
	  * points tall gives 80.
	  */
	 private float calculateMarginTop(){
		 if(!enableDescription || isSummaryPage){
			return 30;
		 }
		 return pageHeader.getTotalHeight()+20;		 
	 }
	 
	 /**
	  * Adds one row per HEADER_PARAMS entry: the label from rb.getString(key), a colon, then the
	  * value, in HashMap iteration order. Column widths 100 + 30 + (pageWidth - 190) sum to
	  * pageWidth - 60, the page minus both 30-point side margins. A total width is needed so
	  * getTotalHeight is known before the table is ever placed on a page.
	  */
	 public void addPageHeader() throws Exception
	 {		 
		 if(isSummaryPage || !enableDescription){
			 return;
		 }
		 HashMap headerParams=(HashMap)inputParams.get("HEADER_PARAMS");
		 
		 pageHeader = new PdfPTable(3);
		 pageHeader.setRunDirection(PdfWriter.RUN_DIRECTION_LTR);
		 float[] absoluteWidths = new float[]{100,30,pageWidth-190};
		 pageHeader.setTotalWidth(absoluteWidths);	
		 for(Object key:headerParams.keySet())
		 {
			 pageHeader.addCell(getCell(getParagraph(rb.getString(key.toString())),new ADMPPDFCellProperties()));
			 pageHeader.addCell(getCell(getParagraph(":"),new ADMPPDFCellProperties()));
			 pageHeader.addCell(getCell(getParagraph((String)headerParams.get(key)),new ADMPPDFCellProperties()));
		 }
	 }
	 
	 private PdfPTable getPageHeader()
	 {
		 return pageHeader;
	 }

	 /**
	  * Scales the logo to fit within 200x45 while keeping its ratio. For risk reports it is pinned
	  * 30 points from the left and 50 below the top, otherwise it flows as the first element. Any
	  * exception is printed and swallowed, so the export continues without the rest of this block.
	  */
	 @Override
	 public void addLogoAndTitle(Map inputParams)
	 {
		 try
		 {
			 if(showLogo){
				 String logoImgPath=getLogoPath();		    		 
				 if(logoImgPath!=null && !logoImgPath.equals(""))
				 {
					 Image logoImg = Image.getInstance(logoImgPath.replace("\"",""));
					 logoImg.scaleToFit(200,45);

	                 Boolean isRisk = inputParams.containsKey("isRisk") && (Boolean)inputParams.get("isRisk");
	                 if(isRisk) {
	                	 logoImg.setAbsolutePosition(30, doc.getPageSize().getHeight()-50);
	                 }

	                 doc.add(logoImg);
				 }			 
			 }
			 String reportType = inputParams.containsKey("reportList") ? (String)inputParams.get("reportList") : "";
			 Boolean isRisk = inputParams.containsKey("isRisk") ? (Boolean) inputParams.get("isRisk") : false ;
			 // The key/value description from SUMMARY_PARAMS appears only on summary pages, for
			 // reportList "mgmt" or "false", or for risk reports.
			 if(isSummaryPage || reportType.equals("mgmt") || reportType.equals("false") || isRisk){
				 Map summaryParams=(HashMap)inputParams.get("SUMMARY_PARAMS");
				 PdfPTable description=null;

					 description=new PdfPTable(3);
					 // 71500/pageWidth is at least 100 for pages up to 715 points wide, so min
					 // keeps 100. Wider pages get a smaller share, e.g. 1430 gives 50.
					 description.setWidthPercentage(Math.min(71500/pageWidth, 100));
					 // Relative shares of 20, 5 and 75 percent for label, colon and value.
					 float[] relativeWidths = new float[]{.2f,.05f,.75f};
					 description.setWidths(relativeWidths);
					 description.setHorizontalAlignment(Element.ALIGN_LEFT);
					 description.setRunDirection(PdfWriter.RUN_DIRECTION_LTR);
					 for(Object key:summaryParams.keySet())
					 {
						 description.addCell(getCell(getParagraph(rb.getString(key.toString())),new ADMPPDFCellProperties()));
						 description.addCell(getCell(getParagraph(":"),new ADMPPDFCellProperties()));
						 description.addCell(getCell(getParagraph((String)summaryParams.get(key)),new ADMPPDFCellProperties()));
					}
					doc.add(description);
			 }
		 }
		 catch(Exception e)
		 {
			 e.printStackTrace();
		 }		 
	 }
	  
	 /**
	  * Data cells use this form, passing null background, borderColor and Rectangle.BOX to
	  * ADMPPDFCellProperties.
	  */
	 public PdfPCell getCell(Paragraph cellContent)
	 {
	     return getCell(cellContent,new ADMPPDFCellProperties(null,borderColor,Rectangle.BOX));
	 }
	 
	 /**
	  * Properties are applied before the content is added. addElement puts the cell in composite
	  * mode, so the paragraph keeps its own font. Null properties leave the library defaults.
	  */
	 public PdfPCell getCell(Paragraph cellContent,ADMPPDFCellProperties cellProperties)
	 {
		 PdfPCell cell=new PdfPCell();
		 if(cellProperties!=null)
		 {
			 cellProperties.applyProperties(cell);
		 }
		 cell.addElement(cellContent);
		 return cell;
	 }
	  /**
	   * Passes no multi-value data and no width map, so columns share the width evenly and the
	   * table is returned without being added.
	   */
	  public PdfPTable getTable(ArrayList columns,ArrayList data)
	  {
	      return getTable(columns,data,null,null,false);
	  }

	 
	 public PdfPTable getTable(ArrayList columns,ArrayList data,boolean islargeTable)
	 {
		 return getTable(columns,data,null,null,islargeTable);
	 }
	 
	 /**
	  * Builds a table with an optional serial column, one header row and one row per data entry.
	  * In large mode the table is added to doc before its rows are filled and again after
	  * completeRow. Otherwise the caller must add the returned table. An exception is printed and
	  * the partly built table, or null, is returned.
	  */
	 public PdfPTable getTable(ArrayList columns,ArrayList data,Hashtable multipleValuesSids,Hashtable columnWidths,boolean islargeTable)
	 {
		 PdfPTable table = null;
		 PdfPCell headerCell;
		 try{
			// Numbering starts at the "serialNo" input when it is given, e.g. 101 makes the first
			// row 101.
			boolean showSerialNo=inputParams.get("showSerialNumber")!=null?(Boolean)inputParams.get("showSerialNumber"):true;
		 	Long loginId = inputParams.get("loginId") != null? (Long) inputParams.get("loginId"):1;
		 	int serialNo=1;
			boolean showHyphen = !inputParams.containsKey("showHyphen") || (Boolean) inputParams.get("showHyphen");
		 	// Required input: the cast unboxes it, so an absent key throws. It is the relative
		 	// width budget shared by the columns.
		 	int pageColumnWidth = (Integer) inputParams.get("pageColumnWidth");
			int additionalCols = 0;
			if(showSerialNo){
				additionalCols++;
				if(inputParams.get("serialNo")!=null){
					serialNo=(Integer)inputParams.get("serialNo");
				}
			}
		 	float tableColwidths[] = new float[columns.size() + additionalCols];
			if(showSerialNo){
				tableColwidths[0]=isSummaryPage?30:50;
				// The budget always loses 50 for the serial column, even though that column is
				// only 30 wide on summary pages.
				pageColumnWidth-=50;
			}
			if(columnWidths!=null){
				for (int i = 0; i < columns.size(); i++) {
					HashMap col = FcJSONUtility.getMapFromObject(columns.get(i));
					// A column's width is looked up by its ATTRIB_ID when that key has an entry,
					// otherwise by its display name passed through rb.getString.
					if(col.containsKey("ATTRIB_ID") && columnWidths.get((Integer)col.get("ATTRIB_ID"))!=null){
						tableColwidths[i + additionalCols] = (float)(Integer)columnWidths.get((Integer)col.get("ATTRIB_ID"));
					}else {
						tableColwidths[i + additionalCols] = (float)(Integer)columnWidths.get(rb.getString((String) col.get("ATTRIB_DISP_NAME")));
					}
				}
			}
			else{
				// Integer division: a budget of 950 over 4 columns gives 237 each. Because the
				// widths are relative and the table spans 100 percent, the lost remainder leaves
				// no gap.
				float colWidth = pageColumnWidth / columns.size();
				for (int i = 0; i < columns.size(); i++) {
					tableColwidths[i + additionalCols] = colWidth;
				}
			}
			table =new PdfPTable(tableColwidths);
			// A row that does not fit moves to the next page and is split only if it cannot fit on
			// a page by itself. The first row repeats as the header on every page.
			table.setSplitRows(true);
			table.setSplitLate(true);
			table.setRunDirection(PdfWriter.RUN_DIRECTION_LTR);
			table.setWidthPercentage(100);
			table.setHeaderRows(1);
			if(showSerialNo){
				headerCell=getCell(getParagraph(rb.getString("admp.reports.common.export.Serial_no"),headerFontColor),new ADMPPDFCellProperties(backgroundColor,backgroundColor,PdfPCell.ALIGN_CENTER));
				table.addCell(headerCell);
			}

			for(int i=0;i<columns.size();i++)
			{
				HashMap col=FcJSONUtility.getMapFromObject(columns.get(i));
				String colName=rb.getString((String)col.get("ATTRIB_DISP_NAME"));				
				headerCell=getCell(getParagraph(colName,headerFontColor),new ADMPPDFCellProperties(backgroundColor,backgroundColor,PdfPCell.ALIGN_CENTER));
				table.addCell(headerCell);
			}			
			loginId = 1L;
			if (inputParams.containsKey("loginId")){
				loginId = (Long) inputParams.get("loginId");
			}
			if(islargeTable){
				doc.add(table);
			}
			String viewOf = "default";
			if (inputParams.containsKey("viewOf")) {
				viewOf = (String) inputParams.get("viewOf");
			}
			for(int i=0;i<data.size();i++){
				HashMap result=FcJSONUtility.getMapFromObject(data.get(i));
				if(showSerialNo){
					table.addCell(getCell(getParagraph(Integer.toString(serialNo))));
					serialNo++;
				}
				Hashtable multipleValuesHash=null;
				// The row's id is read from its tableKey column, falling back to OBJECT_GUID when
				// the key is OBJECT_ID. The Hashtable found holds that row's multi-valued
				// attributes, which getValue reads by ATTRIB_ID.
				if(multipleValuesSids != null && !multipleValuesSids.isEmpty()){
					if(tableKey == null){
						tableKey = (String)inputParams.get("tableKey");
					}
					Object uniqId=result.get(tableKey);
					if(uniqId==null && tableKey!=null && tableKey.equals("OBJECT_ID")){
						uniqId=result.get("OBJECT_GUID");
					}
					multipleValuesHash = (Hashtable)multipleValuesSids.get(uniqId);
				}
				for(int j=0;j<columns.size();j++){
					HashMap col=FcJSONUtility.getMapFromObject(columns.get(j));
					String value = "";
					boolean isPhotoAttribute = false;
					// Only relational columns take this path, and only when their LDAP name
					// differs from viewOf and the row has multi-value data; all other columns use
					// the plain row value.
					if(col.get("RELATIONAL_TYPE")!=null && (Integer)col.get("RELATIONAL_TYPE")!=0 && !(viewOf).equalsIgnoreCase((String)col.get("ATTRIB_LDAP_NAME")) && multipleValuesHash!=null){
						value = getValue(multipleValuesHash,(Integer)col.get("ATTRIB_ID"));
						// With showHyphen off, a lone "-" becomes empty; with it on, a blank value
						// such as "  " becomes "-".
						if(!showHyphen && value.trim().equals("-")){
							value="";
						}
						else if(showHyphen && value.trim().isEmpty()){
							value="-";
						}
					}
					else{
						Object val=null;
						// ATTRIB_ID takes precedence over ATTRIB_COLUMN_NAME. The value is cast to
						// String for ExportUtil.fieldCustomization, so row values under an
						// ATTRIB_ID must be Strings or null.
						if(col.get("ATTRIB_ID")!=null){
							Integer attribId = (Integer) col.get("ATTRIB_ID");
							val=result.get(attribId);
							isPhotoAttribute = ExportUtil.isPhotoAttribute(col);
							val = ExportUtil.fieldCustomization(attribId, (String) val, rb,loginId, false);
						}
						else if(col.get("ATTRIB_COLUMN_NAME")!=null){
							String columnName = (String)col.get("ATTRIB_COLUMN_NAME");
							val=result.get(columnName);
							isPhotoAttribute = ExportUtil.isPhotoAttribute(col);
						}
	
						if(val==null){
							if(showHyphen){
								value = "-";
							}
							else{
								value = "";
							}
						}
						else{
							value=val.toString();
							if(!showHyphen && value.trim().equals("-")){
								value="";
							}
							else if(showHyphen && value.trim().isEmpty()){
								value="-";
							}
						}
						// The value is passed to Image.getInstance as the image source. If that
						// fails, the default avatar path from ExportUtil.getImagePath is used; if
						// that fails too, the exception reaches the outer catch and no more rows
						// are added. Photo cells skip getCell and its styling.
						if(isPhotoAttribute){
							try {
								Image imgData = Image.getInstance(value);
								PdfPCell imgCell = new PdfPCell();
								imgCell.setImage(imgData);
								table.addCell(imgCell);	
							}
							catch(Exception e) {
								logger.info("Issue occurred while printing photo attribute : " +value);
								value = ExportUtil.getImagePath(EXPORT_TYPE,
										"../webapps/adsm/emberapp/assets/images/avatar.png", rb);
								Image imgData = Image.getInstance(value);
								PdfPCell imgCell = new PdfPCell();
								imgCell.setImage(imgData);
								table.addCell(imgCell);
							}
						}
					}

					if(!isPhotoAttribute){
						// Text goes through getValidDisplayString so characters missing from
						// defaultFont show as '?'.
						table.addCell(getCell(getParagraph(getValidDisplayString(value))));
					}
				}
			}
			if(islargeTable){
				// completeRow pads an unfinished last row with default cells before the final add.
				table.completeRow();
				doc.add(table);
			}
		 }
		 catch(Exception e){
			e.printStackTrace();
		 }
		 return table;
	 }
	 
	/**
	 * Marks the summary mode, initializes a 595-wide page with no header, writes an optional
	 * heading, then one table per dataList entry, using the same index into tableColumns and
	 * columnWidths. The page count is returned and kept in summaryPageSize; it is 0 if an
	 * exception came first.
	 */
	@Override
	 public int fillSummaryReport(Map inputParams,ArrayList tableColumns,ArrayList dataList,ArrayList columnWidths)  throws Exception
	 { 
		 PdfPTable table=null;
		 PdfPTable summaryTable;
		 int pagesCount=0;
		try
		{
			isSummaryPage=true;
			this.inputParams=inputParams;
			initialize();			
			// Runs after initialize because it takes the writer, font and header that initialize
			// created, and before any content is added.
			PdfPageHandler.initPageHandler(writer,defaultFont,AddToPgNumber,isSummaryPage,enableDescription,pageHeader, false, this.rb);
			addLogoAndTitle(inputParams);			
			if(dataList!=null) {
				if(dataList != null && !dataList.isEmpty())
				{
					// The default heading key can be replaced through summary_table_header_txt;
					// either key goes through rb.getString.
					String summaryHeaderTxt = "admp.reports.common.export.report_summary";
					if(inputParams.containsKey("summary_table_header_txt")){
						summaryHeaderTxt = (String)inputParams.get("summary_table_header_txt");
					}
					summaryTable = new PdfPTable(1);					
					summaryTable.setRunDirection(PdfWriter.RUN_DIRECTION_LTR);
					Paragraph summaryHeading=new Paragraph();
					summaryHeading.setFont(getFont(boldFont, 12, null));
					summaryHeading.add(rb.getString(summaryHeaderTxt));
					summaryTable.addCell(getCell(summaryHeading,new ADMPPDFCellProperties(null,null,PdfPCell.ALIGN_LEFT)));
					summaryTable.setHorizontalAlignment(Element.ALIGN_LEFT);
					doc.add(summaryTable);
				}
			}
			for(int i=0;i<dataList.size();i++)
			{
				ArrayList data=(ArrayList)dataList.get(i);
				ArrayList colDetails=(ArrayList)tableColumns.get(i);					
				// Non-large mode returns the table unattached, so it is styled and added here with
				// 20 points of space after it.
				table = getTable(colDetails,data,null,(Hashtable)columnWidths.get(i),false);
				table.setWidthPercentage(100);
				table.setHorizontalAlignment(Element.ALIGN_LEFT);
				table.setSpacingAfter(20);
				doc.add(table);			
			}
			// Read before the finally block closes the writer.
			pagesCount=this.writer.getPageNumber();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(doc!=null)
			{
				doc.close();
			}
			if(writer!=null)
			{
				writer.close();
			}
			isSummaryPage=false;
		}
		this.summaryPageSize=pagesCount;
		return pagesCount;
	 }
	 
	/**
	 * Writes a single-table report. getTable runs in large mode and adds the table itself, so its
	 * return value is not needed.
	 */
	@Override
	public int exportReport(Map inputParams, ArrayList columns, ArrayList list, Hashtable multipleValuesSids, Hashtable columnWidths)throws Exception {
		int pagesCount=0;
		try
		{
			this.inputParams=inputParams;
			Boolean isRisk = inputParams.containsKey("isRisk") && (Boolean)inputParams.get("isRisk");
			initialize();
			PdfPageHandler.initPageHandler(writer,defaultFont,AddToPgNumber,isSummaryPage,enableDescription, pageHeader, isRisk, this.rb);
			addLogoAndTitle(inputParams);
			boolean islargeTable=true;			
			getTable(columns, list,multipleValuesSids, columnWidths,islargeTable);			
			pagesCount=this.writer.getPageNumber();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(doc!=null)
			{
				doc.close();
			}
			if(writer!=null)
			{
				writer.close();
			}
		}
		return pagesCount;
	}

	/**
	 * For example, "a\nb" in a font that has both letters becomes "ab". Each unsupported character
	 * has every occurrence replaced by '?'. Newlines are spared by the glyph check and removed
	 * afterwards.
	 */
	private String getValidDisplayString(String value){
		for(char c:value.toCharArray()){
			if(c!='\n' && !defaultFont.charExists(c)){
				value=value.replace(c,'?');
			}
		}
		value = value.replace("\n","");
		return value;
	}

	/**
	 * After the status block and the task summary, each ExportDataSource starts a new page. It
	 * finds its task in taskSummaryData by taskId and writes the task detail block, then the
	 * result table in large mode, then a right-aligned link back to the "summaryPage" anchor. A
	 * task with no matching summary entry gets no detail block.
	 */
	@Override
	public int exportWFRequestReport(Map inputParams, ArrayList taskSummaryColumns,
			Hashtable taskSummaryColumnWidths, ArrayList taskSummaryData,
			ArrayList<ExportDataSource> taskResultData) {

		int pagesCount = 0;
		try {
			this.inputParams = inputParams;
			Boolean isRisk = inputParams.containsKey("isRisk") && (Boolean) inputParams.get("isRisk");
			initialize();
			PdfPageHandler.initPageHandler(writer, defaultFont, AddToPgNumber, isSummaryPage, enableDescription, pageHeader, isRisk, this.rb);
			addLogoAndWFStatus(inputParams);
			boolean islargeTable = true;
			// Filling summary page
			fillWFTaskDetailsSummary(taskSummaryColumns, taskSummaryColumnWidths, taskSummaryData);
			// Task Details
			for (ExportDataSource data : taskResultData) {
				ArrayList resultColumns = data.getColumns();
				ArrayList resultList = data.getExportData();
				Hashtable multipleValuesSids = data.getMultipleValuesSids();
				Hashtable resultColumnWidths = data.getColumnWidths();
				// Removes the "maxColumnWidth" entry so getTable's width map holds only per-column
				// entries.
				resultColumnWidths.remove("maxColumnWidth");
				doc.newPage();
				Long taskId = data.getWFTaskID();
				Iterator it = taskSummaryData.iterator();
				while(it.hasNext()) {
					Properties taskProp = (Properties) it.next();
					Long id = (Long) taskProp.get("taskId");
					if (id.equals(taskId)) {
						fillWFTaskDetails(taskProp);
						break;
					}
				}
				getTable(resultColumns, resultList, multipleValuesSids, resultColumnWidths, islargeTable);
				PdfPTable summaryViewTable = new PdfPTable(1);
				Anchor viewDetails = new Anchor(rb.getString("admp.workflow.common.text.view_summary"), linkFont);
				viewDetails.setReference("#summaryPage");
				Paragraph viewParagraph = new Paragraph();
				viewParagraph.add(viewDetails);
				summaryViewTable.addCell(getCell(viewParagraph, new ADMPPDFCellProperties()));
				summaryViewTable.setHorizontalAlignment(Element.ALIGN_RIGHT);
				// 8000/pageWidth makes the link table about 13.4 percent wide on a 595 page and 8
				// percent on a 1000 page.
				summaryViewTable.setWidthPercentage(8000/pageWidth);
				doc.add(summaryViewTable);
			}
			pagesCount = this.writer.getPageNumber();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (doc != null) {
				doc.close();
			}
			if (writer != null) {
				writer.close();
			}
		}
		return pagesCount;
	}

	/**
	 * Writes a bold heading table, then the task table with an optional serial column. The width
	 * array has room for the serial column plus three, so wfTaskColumns is expected to hold three
	 * entries. An exception is printed and the rest of the section is skipped.
	 */
	private void fillWFTaskDetailsSummary(ArrayList wfTaskColumns, Hashtable wfTaskColumnWidths, ArrayList wfTaskData) {
		try{
			doc.add(Chunk.NEWLINE);
			PdfPCell headerCell;
			String summaryColumnName = rb.getString("admp.workflow.view_request.text.task_details");
			if(inputParams.get("summary_table_header_txt") != null){
				summaryColumnName = rb.getString((String) inputParams.get("summary_table_header_txt"));
			}
			PdfPTable summaryHeader = new PdfPTable(1);
			// This uses the same 715-point cap as the summary block, clamped to 100.
			summaryHeader.setWidthPercentage(Math.min(71500/pageWidth, 100));
			float[] relativeWidths = new float[]{summaryColumnName.length()*2};
			summaryHeader.setWidths(relativeWidths);
			summaryHeader.setHorizontalAlignment(Element.ALIGN_LEFT);
			summaryHeader.setRunDirection(PdfWriter.RUN_DIRECTION_LTR);
			Paragraph paragraph=getParagraph(summaryColumnName);
			paragraph.setFont(getFont(boldFont, 10, null));
			summaryHeader.addCell(getCell(paragraph,new ADMPPDFCellProperties()));
			doc.add(summaryHeader);

			PdfPTable table = null;
			boolean showSerialNo = inputParams.get("showSerialNumber") != null ? (Boolean) inputParams.get("showSerialNumber") : true;
			int serialNo = 1;
			boolean showHyphen = !inputParams.containsKey("showHyphen") || (Boolean) inputParams.get("showHyphen");
			int pageColumnWidth = (Integer) inputParams.get("pageColumnWidth");
			int additionalCols = 0;
			if (showSerialNo) {
				additionalCols++;
			}
			float tableColwidths[] = new float[additionalCols + 3];
			if (showSerialNo) {
				tableColwidths[0] = 10f;
				// The serial column takes 10 from the budget; e.g. 310 leaves 300, split as 100
				// per column. Float division is used here, unlike getTable.
				pageColumnWidth -= 10;
			}
			if (wfTaskColumnWidths != null) {
				for (int i = 0; i < wfTaskColumns.size(); i++) {
					Properties columnProp = (Properties) wfTaskColumns.get(i);
					Integer columnId = (Integer) columnProp.get("ATTRIB_ID");
					tableColwidths[i + additionalCols] = (float)(Integer)wfTaskColumnWidths.get(columnId);
				}
			}
			else {
				float colWidth = (float) pageColumnWidth / wfTaskColumns.size();
				for (int i = 0; i < wfTaskColumns.size(); i++) {
					tableColwidths[i + additionalCols] = colWidth;
				}
			}
			table = new PdfPTable(tableColwidths);
			table.setSplitRows(true);
			table.setSplitLate(true);
			table.setRunDirection(PdfWriter.RUN_DIRECTION_LTR);
			table.setHorizontalAlignment(Element.ALIGN_LEFT);
			table.setHeaderRows(1);
			if (showSerialNo) {
				headerCell=getCell(getParagraph(rb.getString("admp.reports.common.export.Serial_no"),headerFontColor),new ADMPPDFCellProperties(backgroundColor,backgroundColor,PdfPCell.ALIGN_CENTER));
				table.addCell(headerCell);
			}

			for (Object wfTaskColumn : wfTaskColumns) {
				Properties columnProp = (Properties) wfTaskColumn;
				String columnName = (String) columnProp.get("ATTRIB_DISP_NAME");
				Paragraph columnParagraph = getParagraph(rb.getString(columnName), headerFontColor);
				headerCell = getCell(columnParagraph, new ADMPPDFCellProperties(backgroundColor,backgroundColor,PdfPCell.ALIGN_CENTER));
				table.addCell(headerCell);
			}
			// The table is added before its rows are filled and again after completeRow, the same
			// way getTable does it in large mode.
			doc.add(table);
			for (Object aWfTaskData : wfTaskData) {
				Properties taskDataProps = (Properties) aWfTaskData;
				if (showSerialNo) {
					table.addCell(getCell(getParagraph(Integer.toString(serialNo))));
					serialNo++;
				}
				for (Object wfTaskColumn : wfTaskColumns) {
					Properties columnProp = (Properties) wfTaskColumn;
					Integer columnId = (Integer) columnProp.get("ATTRIB_ID");
					String value = "";
					Object val = taskDataProps.get(columnId);
					if (val == null) {
						if (showHyphen) {
							value = "-";
						} else {
							value = "";
						}
					} else {
						value = val.toString();
						if (!showHyphen && value.trim().equals("-")) {
							value = "";
						} else if (showHyphen && value.trim().isEmpty()) {
							value = "-";
						}
					}
					// This cell links to "#" plus the taskId, matching the anchor that
					// fillWFTaskDetails names with String.valueOf of the same value. This value
					// skips getValidDisplayString.
					if (columnId.equals(WorkFlowClientUtil.OBJECT_DETAILS_COLUMN)) {
						Anchor viewDetails = new Anchor(value, linkFont);
						viewDetails.setReference("#" + taskDataProps.get("taskId"));
						Paragraph viewParagraph = new Paragraph();
						viewParagraph.add(viewDetails);
						table.addCell(getCell(viewParagraph));
					} else {
						table.addCell(getCell(getParagraph(getValidDisplayString(value))));
					}
				}
			}
			table.completeRow();
			doc.add(table);
			/*
			 * Note shown when successive tasks exist
			 */
			if(inputParams.containsKey("successiveTaskExists") && (Boolean)inputParams.get("successiveTaskExists")) {
				String noteMsg=rb.getString("admp.workflow.view_successive_task_details");
				PdfPTable successiveTaskNote = new PdfPTable(1);
				successiveTaskNote.setWidthPercentage(100);
				successiveTaskNote.setHorizontalAlignment(Element.ALIGN_LEFT);
				successiveTaskNote.setRunDirection(PdfWriter.RUN_DIRECTION_LTR);
				relativeWidths = new float[]{noteMsg.length()*2};
				successiveTaskNote.setWidths(relativeWidths);
				successiveTaskNote.addCell(getCell(getParagraph(noteMsg),new ADMPPDFCellProperties()));
				doc.add(successiveTaskNote);
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Adds two rows, task name and input details, each as label, colon and value. The task name
	 * label is an anchor named after the task id, which is what the summary table's links jump to.
	 * Spacing of 10 points is set before and after.
	 */
	private void fillWFTaskDetails(Properties taskProp) {
		try {
			doc.add(Chunk.NEWLINE);
			PdfPTable taskDetail = new PdfPTable(3);
			taskDetail.setWidthPercentage(Math.min(71500/pageWidth, 100));
			float[] relativeWidths = new float[]{.2f,.05f,.75f};
			taskDetail.setWidths(relativeWidths);
			taskDetail.setHorizontalAlignment(Element.ALIGN_LEFT);
			taskDetail.setRunDirection(PdfWriter.RUN_DIRECTION_LTR);
			taskDetail.getDefaultCell().setBorder(Rectangle.NO_BORDER);
			String requestType = (String)taskProp.get(WorkFlowClientUtil.REQUEST_TYPE_COLUMN);
			Anchor reqTypeAnchor = new Anchor(rb.getString("admp.auto.auto_policy.view_policy.text.task_name"), getFont(defaultFont, 10, null));
			reqTypeAnchor.setName(String.valueOf(taskProp.get("taskId")));
			Paragraph reqTypeParagraph = new Paragraph();
			reqTypeParagraph.add(reqTypeAnchor);
			taskDetail.addCell(getCell(reqTypeParagraph, new ADMPPDFCellProperties()));
			taskDetail.addCell(getCell(getParagraph(":"),new ADMPPDFCellProperties()));
			taskDetail.addCell(getCell(getParagraph(requestType),new ADMPPDFCellProperties()));
			String inputDetails = (String)taskProp.get(WorkFlowClientUtil.INPUT_DETAILS_COLUMN);
			taskDetail.addCell(getCell(getParagraph(rb.getString("admp.reports.common.text.input_details")),new ADMPPDFCellProperties()));
			taskDetail.addCell(getCell(getParagraph(":"),new ADMPPDFCellProperties()));
			taskDetail.addCell(getCell(getParagraph(inputDetails),new ADMPPDFCellProperties()));
			taskDetail.setSpacingBefore(10);
			taskDetail.setSpacingAfter(10);
			doc.add(taskDetail);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Adds a row split 75/25: the logo, or an empty borderless cell when there is none, and a
	 * status box with white text on backgroundColor showing workflow status, request status and
	 * request id. showLogo is not checked here. The first label is the "summaryPage" anchor that
	 * the per-task links target. The SUMMARY_PARAMS description follows.
	 */
	private void addLogoAndWFStatus(Map inputParams) {
		try{
			PdfPTable mainTable = new PdfPTable(2);
			mainTable.setWidthPercentage(100);
			mainTable.setWidths(new float[]{.75f, .25f});

		// LOGO - Column 1
			String logoImgPath=getLogoPath();
			// When no logo is present, the first column is left empty.
			PdfPCell logoCell = new PdfPCell();
			if(logoImgPath!=null && !logoImgPath.equals("")){
				Image logo = Image.getInstance(logoImgPath.replace("\"",""));
				logo.scaleToFit(200,45);
				logo.setAbsolutePosition(30, doc.getPageSize().getHeight()-50);
				logoCell = new PdfPCell(logo);
			}
			logoCell.setBorder(Rectangle.NO_BORDER);
			logoCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			mainTable.addCell(logoCell);

		// SUMMARY STATUS - Column 2
			String wfStatus = (String)inputParams.get("wfStatus");
			String requestStatus = (String)inputParams.get("reqStatus");
			String requestId = (String)inputParams.get("requestId");
			PdfPTable detailsTable = new PdfPTable(2);
			Anchor summaryAnchor = new Anchor(rb.getString("admp.workflow.attrib_disp_name.workflow_status"), getFont(defaultFont,10,Color.white));
			summaryAnchor.setName("summaryPage");
			Paragraph summaryParagraph = new Paragraph();
			summaryParagraph.add(summaryAnchor);
			detailsTable.addCell(getCell(summaryParagraph,new ADMPPDFCellProperties()));
			detailsTable.addCell(getCell(getParagraph(":  "+wfStatus,Color.white),new ADMPPDFCellProperties()));
			detailsTable.addCell(getCell(getParagraph(rb.getString("admp.workflow.attrib_disp_name.request_status"),Color.white),new ADMPPDFCellProperties()));
			detailsTable.addCell(getCell(getParagraph(":  "+requestStatus,Color.white),new ADMPPDFCellProperties()));
			detailsTable.addCell(getCell(getParagraph(rb.getString("admp.workflow.robo_requester.history.request_id"),Color.white),new ADMPPDFCellProperties()));
			detailsTable.addCell(getCell(getParagraph(":  "+requestId,Color.white),new ADMPPDFCellProperties()));
			PdfPCell detailsCell = new PdfPCell(detailsTable);
			detailsCell.setBackgroundColor(backgroundColor);
			detailsCell.setBorder(Rectangle.NO_BORDER);
			detailsCell.setPadding(10);
			mainTable.addCell(detailsCell);
			doc.add(mainTable);

			Map summaryParams=(HashMap)inputParams.get("SUMMARY_PARAMS");
			PdfPTable description=null;

			description=new PdfPTable(3);
			description.setWidthPercentage(Math.min(71500/pageWidth, 100));
			float[] relativeWidths = new float[]{.2f,.05f,.75f};
			description.setWidths(relativeWidths);
			description.setHorizontalAlignment(Element.ALIGN_LEFT);
			description.setRunDirection(PdfWriter.RUN_DIRECTION_LTR);
			for(Object key:summaryParams.keySet())
			{
				description.addCell(getCell(getParagraph(rb.getString(key.toString())),new ADMPPDFCellProperties()));
				description.addCell(getCell(getParagraph(":"),new ADMPPDFCellProperties()));
				description.addCell(getCell(getParagraph((String)summaryParams.get(key)),new ADMPPDFCellProperties()));
			}
			doc.add(description);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * Builds outline maps with Title, Action GoTo, a "page FitH top" Page string and Kids for
	 * children. Example with summaryPageSize 2: summary gives page 1. Parent A with Count 3 gives
	 * page 3. Parent B with children C (Count 1) and D (Count 4) gives C page 6, B page 6 through
	 * its first child, and D page 7.
	 */
	private void generateBookmarks(PdfCopy copy) {
		ArrayList<HashMap<String, Object>> outlines = new ArrayList<HashMap<String, Object>>();
		int page = 0;

		if(bookMarkParams ==null){
			return;
		}
		if(isSummaryPageExists) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("Title", rb.getString("admp.reports.common.export.report_summary"));
			map.put("Action", "GoTo");
			map.put("Page", String.format("%d FitH %d", page + 1, 825));
			// From here, page holds the last page used so far, so every following target is page +
			// 1. If there is no summary, page stays 0 and the first report is targeted at page 1.
			page = this.summaryPageSize;
			outlines.add(map);
		}

		for(int i=0;i < bookMarkParams.size(); i++) {
			Hashtable parentHash = (Hashtable) bookMarkParams.get(i);
			String parentName = (String) parentHash.get("Key");
			HashMap<String, Object> map = new HashMap<String, Object>();
			outlines.add(map);
			map.put("Title", parentName);

			// A parent with children takes its target from its first child. A parent with an empty
			// child list gets no Action or Page.
			if (parentHash.get("Child") != null) {
				ArrayList<HashMap<String, Object>> childList = new ArrayList<HashMap<String, Object>>();
				map.put("Kids", childList);
				ArrayList childs = (ArrayList) parentHash.get("Child");
				for(int j = 0; j < childs.size(); j++) {
					Hashtable childDetails = (Hashtable) childs.get(j);
					String childKeyName = (String) childDetails.get("Key");

					HashMap<String, Object> child = new HashMap<String, Object>();
					childList.add(child);
					child.put("Title", childKeyName);
					child.put("Action", "GoTo");
					child.put("Page", String.format("%d FitH %d", page + 1, 825));
					if(j==0){
						map.put("Action", "GoTo");
						map.put("Page", String.format("%d FitH %d", page + 1, 830));
					}
					// Count must be an Integer giving the number of pages that part takes in the
					// merged file; a non-Integer fails the cast.
					page += ((Integer)childDetails.get("Count")).intValue();
				}
			}
			//No child
			else{

				map.put("Action", "GoTo");
				map.put("Page", String.format("%d FitH %d", page + 1, 825));
				// The first parent's target top is 830; later parents use 825.
				if(i==0){
					map.put("Action", "GoTo");
					map.put("Page", String.format("%d FitH %d", page + 1, 830));
				}
				page += ((Integer)parentHash.get("Count")).intValue();

			}
		}
		copy.setOutlines(outlines);
	}

	/**
	 * Must be set before mergeFiles for an outline to be written.
	 */
	public void setBookMarkParams(ArrayList<HashMap<String, Object>> bookMarkParams) {
		this.bookMarkParams = bookMarkParams;
	}

	/**
	 * Unboxed into the primitive field, so it must be set to true or false, not null.
	 */
	public void setSummaryPageExists(Boolean isSummaryPageExists) {
		this.isSummaryPageExists = isSummaryPageExists;
	}
 }
