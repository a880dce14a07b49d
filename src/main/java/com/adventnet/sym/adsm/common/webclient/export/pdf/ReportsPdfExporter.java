/*
 * Builds PDF report exports with the com.lowagie (iText) library and merges existing PDFs.
 * exportReport and fillSummaryReport store the option map, then call initialize (reads flags,
 * opens a Document at least A4 wide, loads locale fonts), initPageHandler (registers per-page
 * header and footer drawing), addLogoAndTitle and getTable, and close the document and writer in
 * finally. The fields set by initialize (doc, writer, fonts, flags, rb) are shared by every later
 * step, so initialize must run first. mergeFiles works on its own, concatenating the pages of
 * listed PDF files into one output that can be password-protected.
 */
package com.adventnet.sym.adsm.common.webclient.export.pdf;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.webclient.export.ADMPPDFCellProperties;
import com.adventnet.sym.adsm.common.webclient.export.ExportUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Utilities;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfDocument;
import com.lowagie.text.pdf.PdfFormXObject;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class ReportsPdfExporter {

	/**
	 * Created in initialize and bound to doc and the output file; its page number is read as the
	 * page count once rendering ends.
	 */
	protected PdfWriter writer;
	protected PdfDocument pdfdoc;
	protected Document doc;
	protected PdfFormXObject template;
	protected BaseFont boldFont;
	protected BaseFont defaultFont;
	protected String filename;
	/**
	 * Option map passed to exportReport or fillSummaryReport; besides flags it carries "rb",
	 * "locale", "loginId", "pageColumnWidth" and label texts such as "Description", "Generated at"
	 * and "Page".
	 */
	protected Map inputParams;
	protected boolean showLogo;
	protected boolean addLogoAndTitle;
	protected boolean showSerialNumber;
	protected boolean showHyphen;
	protected boolean ignorePagination;
	protected boolean enableDescription;
	/**
	 * Page width in points; initialize raises it to at least the A4 width.
	 */
	protected float pageWidth;
	/**
	 * Offset added to every printed page number; for example 3 makes the first page print as page
	 * 4.
	 */
	protected int AddToPgNumber;
	protected AdventNetResourceBundle rb;

	/**
	 * The filename is the output path used by initialize, and by mergeFiles when no stream is
	 * given.
	 */
	public ReportsPdfExporter(String filename)
	{
		this.filename = filename;
	}

	public ReportsPdfExporter()
	{
	}

	/**
	 * this function is used to merge pdf files into the exporter's file
	 * @param fileNameList
	 * @param password
	 * @throws Exception
	 */
	public void mergeFiles(ArrayList fileNameList, String password) throws Exception{
		// Passes a null stream, so the merged PDF is written to filename.
		mergeFiles(fileNameList, password, null);
	}

	/**
	 * Copies every page of each listed file, in list order, through PdfCopy. Any exception is
	 * caught and printed, so callers never see a failure. The stream is closed at the end even
	 * when the caller supplied it.
	 */
	public void mergeFiles(ArrayList fileNameList, String password, OutputStream outputStream) throws Exception {
		try {
			// create a new document
			Document document = new Document();

			// represents file in disk where pdf is created.
			if(outputStream == null) {
				outputStream = new FileOutputStream(filename);
			}

			// create a writer that listens to the document and directs a PDF-stream to a file
			PdfCopy copy = new PdfCopy(document, outputStream);       

			// Encryption must be set before document.open(); the same password is used as both
			// user and owner password.
			if (password != null && !password.isEmpty()) {
				int permissions = 2084;
				copy.setEncryption(password.getBytes(), password.getBytes(), permissions, 2);
			}

			// open the document for writing
			document.open();

			for(int i = 0;i<fileNameList.size();i++)
			{
				String fileName =(String)fileNameList.get(i);
				PdfReader reader = new PdfReader(fileName);

				// PdfReader page numbers start at 1, so the loop runs through getNumberOfPages()
				// inclusive.
				for (int k=1;k<=reader.getNumberOfPages();k++) 
				{   
					copy.addPage(copy.getImportedPage(reader, k));
				}                                    
				// Each reader is closed as soon as its pages are copied, so only one source file
				// is held open at a time.
				reader.close();
			}               
			document.close();
			outputStream.close(); 
		} catch (Exception e) {
			e.printStackTrace();
		}		        
	}

	/**
	 * gets a paragraph object with specified text and default font  
	 * @param text
	 * @return
	 */
	public Paragraph getParagraph(String text) {
		return getParagraph(text, null);
	}

	/**
	 * gets a paragraph object with specified text & default font & color   
	 * @param text
	 * @param fontColor
	 * @return
	 */
	public Paragraph getParagraph(String text, Color fontColor) {
		// Uses defaultFont at size 10, so it only gives the intended font after initialize has
		// loaded the fonts.
		Paragraph paragraph = new Paragraph(text,getFont(defaultFont, 10, fontColor));
		return paragraph;
	}

	/**
	 * gets a font with specified size and color
	 * @param baseFont
	 * @param fontSize
	 * @param color
	 * @return
	 */
	public Font getFont(BaseFont baseFont, float fontSize, Color color)
	{
		Font font = new Font(baseFont);
		font.setSize(fontSize);
		// A null color leaves the Font's default color unchanged.
		if(color != null)
		{
			font.setColor(color);
		}
		return font;
	}

	/**
	 * gets a bold font
	 * @return
	 */
	public BaseFont getBoldFont()
	{
		return boldFont;
	}
	/**
	 * gets a normal font
	 * @return
	 */
	public BaseFont getDefaultFont()
	{
		return defaultFont;
	}

	/**
	 * Returns the configured PDF logo path, or "" when no file exists there. Quotes are stripped
	 * only for the existence check, so the returned string may still contain them. A null path is
	 * returned as null.
	 */
	public String getLogoPath() {
		String logoPath=JRFieldDesignUtil.getLogoPath("pdf");
		if(logoPath != null){
			File logoFile=new File((logoPath.replace("\"","")));
			if (!logoFile.exists()){
				return "";
			}
		}
		return logoPath;
	}

	/**
	 * reads the export options, opens the document and gets base fonts for bold and normal fonts for a specific locale
	 */
	public void initialize() throws Exception {
		// Each option is cast to Boolean or Integer, so a value of another type throws
		// ClassCastException. Absent keys fall back to defaults: showLogo and showHyphen true, the
		// other flags false, AddToPgNumber 0.
		rb = (AdventNetResourceBundle)inputParams.get("rb");
		enableDescription=JRFieldDesignUtil.getEnableDescription();
		ignorePagination=(inputParams.get("IS_IGNORE_PAGINATION") != null ? (Boolean)inputParams.get("IS_IGNORE_PAGINATION") : false );
		showLogo = (inputParams.get("showLogo") != null ? (Boolean)inputParams.get("showLogo") : true );
		addLogoAndTitle=(inputParams.get("addLogoAndTitle") != null ? (Boolean)inputParams.get("addLogoAndTitle") : false );
		showSerialNumber = (inputParams.get("showSerialNumber") != null ? (Boolean)inputParams.get("showSerialNumber") : false );
		showHyphen = (inputParams.get("showHyphen") != null ? (Boolean)inputParams.get("showHyphen") : true );
		AddToPgNumber = (inputParams.get("AddToPgNumber") != null ? (Integer)inputParams.get("AddToPgNumber") : 0 );
		pageWidth = 0;
		if (inputParams.get("pageWidth") != null) {
			pageWidth = (Integer)inputParams.get("pageWidth");
		}
		// Example: a pageWidth of 400 is raised to the A4 width of 595 points, while 1000 is kept.
		// The height is always A4.
		if (pageWidth < PageSize.A4.getWidth()) {
			pageWidth = PageSize.A4.getWidth(); 
		}
		
		doc = new Document(new Rectangle(pageWidth,PageSize.A4.getHeight()));
		// The writer is attached before doc.open() so it receives everything added to the
		// document.
		writer = PdfWriter.getInstance(doc, new FileOutputStream(filename));
		// Margins in points, in left, right, top, bottom order.
		doc.setMargins(36,30,36,30);
		doc.open();
		// ExportUtil returns fonts keyed "defaultFont" and "defaultBoldFont" for the given locale
		// and login id.
		HashMap<String,BaseFont> fonts = ExportUtil.getFonts((Locale)inputParams.get("locale"),(Long)inputParams.get("loginId"));
		defaultFont = fonts.get("defaultFont");
		boldFont = fonts.get("defaultBoldFont");
	}

	/**
	 * Needs the writer created by initialize; after this, PageHandler runs on each page start and
	 * end.
	 */
	public void initPageHandler() {
		PageHandler pageHandler= new PageHandler();
		writer.setPageEvent(pageHandler);
	}

	/**
	 * Must be called inside a beginText/endText block. It writes the description line and then the
	 * generation date line, each followed by moveText(0, -22), so every following line sits 22
	 * points lower. Nothing is drawn when enableDescription is false.
	 */
	public void addPageHeader(PdfContentByte contentByte) {
		if(!enableDescription ) return;
		
		String desc=(String)inputParams.get("desc");
		String date=(String)inputParams.get("date");
		int x=0;
		int y=-22;
		int count=1;
		
		contentByte.showText((String)inputParams.get("Description")+" : "+(String)inputParams.get("desc") );
		contentByte.moveText(x, y);
		
		contentByte.showText((String)inputParams.get("Generated at")+" : "+(String)inputParams.get("date") );
		contentByte.moveText(x, y);
		
	}
	/**
	 * Centers the label plus (AddToPgNumber + pageNum) horizontally, 5 mm above the page bottom.
	 * For example, on a 595-point page x is 297.5. Skipped when ignorePagination is true.
	 */
	public void addPageFooter(PdfContentByte contentByte, int pageNum) {
		if( ignorePagination )return;
		String pageNo = String.format((String)inputParams.get("Page")+" %d ", (AddToPgNumber + pageNum));
		Rectangle pageSize = writer.getPageSize();
		float x = (pageSize.getLeft() + pageSize.getRight()) / 2.0f;
		float y = pageSize.getBottom(Utilities.millimetersToPoints(5));
		contentByte.showTextAligned(PdfContentByte.ALIGN_CENTER, pageNo, x, y, 0);
	}

	/**
	 * Inner class, so it reads the outer exporter's fonts, flags and inputParams directly.
	 */
	public class PageHandler extends PdfPageEventHelper {
		public void onStartPage(PdfWriter writer, Document document) 
		{
			final float Y_Pos = -748;
			final float padding = 68;
			PdfContentByte contentByte = writer.getDirectContent();
			contentByte.beginText();              
			contentByte.setFontAndSize(defaultFont, 10);
			int pageNum=writer.getPageNumber();
			
			// On page 1 with addLogoAndTitle set, only the cursor moves and nothing is drawn,
			// because addLogoAndTitle has already written the description and date into the body.
			if(pageNum == 1 && addLogoAndTitle) { 
				// the first page already shows the logo, title and description in the document body
				contentByte.moveText((pageWidth/2f) - 30f, 30f);
			}
			else {
				contentByte.moveText((pageWidth / 2f)-padding, Y_Pos);
				addPageHeader(contentByte);
				// PAGE_FOOTER_POSITION must hold an Integer when present; otherwise -780 is used.
				int pageFooterPosition = inputParams.containsKey("PAGE_FOOTER_POSITION") ? (int)inputParams.get("PAGE_FOOTER_POSITION") : -780;
				contentByte.moveText((pageWidth / 2f)-padding, pageFooterPosition);
			}
			
			contentByte.endText();
		}


		/**
		 * Called at the end of each page, so the footer carries that page's number from the
		 * writer.
		 */
		public void onEndPage(PdfWriter writer, Document document) 
		{
			
			int pageNum=writer.getPageNumber();
			PdfContentByte contentByte = writer.getDirectContent();
			contentByte.beginText();            
			contentByte.setFontAndSize(defaultFont, 10);
			addPageFooter(contentByte,pageNum);
			contentByte.endText();
		}

	}


	/**
	 * Returns without adding anything, not even the title, when enableDescription is false. The
	 * logo is added only when addLogoAndTitle is set and getLogoPath gives a non-empty path that
	 * exists.
	 */
	public void addLogoAndTitle() throws Exception {
		if(!enableDescription) return;
		String logoImgPath=getLogoPath();
		if(logoImgPath != null){
			logoImgPath = logoImgPath.replace("\"","");
		}
		if(addLogoAndTitle && logoImgPath != null && !logoImgPath.equals("")) {
			Image logoImg=null;
			logoImg=Image.getInstance(logoImgPath);
			// Scales the logo down to fit within 200 by 45 points, keeping its aspect ratio.
			logoImg.scaleToFit(200,45);
			doc.add(logoImg);              
		}
			
		// A borderless single-cell table holds the title, shifted right by 250 points of left
		// padding.
		PdfPTable headingTable = new PdfPTable( new float [] {pageWidth});
		PdfPCell headingCell=getCell(getParagraph((String)inputParams.get("title")));
		headingCell.setBorder(Rectangle.NO_BORDER);
		headingCell.setPaddingLeft(250);
		headingTable.addCell(headingCell);
		headingTable.setSpacingAfter(10);
		doc.add(headingTable); 
		// Description and generated date are added to the body only together with the logo and title
		if(addLogoAndTitle){
			String description = (String)inputParams.get("Description") + " : "+(String)inputParams.get("desc");
			String generatedDate = (String)inputParams.get("Generated at") + " : "+(String)inputParams.get("date");
			PdfPTable descriptionTable = new PdfPTable( 1 );
			descriptionTable.setWidthPercentage(100);
			PdfPCell descriptionCell=getCell( getParagraph(description) , null);
			descriptionCell.setBorder(Rectangle.NO_BORDER);
			descriptionTable.addCell( descriptionCell );
			doc.add(descriptionTable);
			PdfPTable generatedDateTable = new PdfPTable( 1 );
			generatedDateTable.setWidthPercentage(100);
			PdfPCell generatedDateCell=getCell( getParagraph(generatedDate) , null);
			generatedDateCell.setBorder(Rectangle.NO_BORDER);
			generatedDateTable.addCell( generatedDateCell );
			doc.add(generatedDateTable);
		}
		
	}


	public PdfPCell getCell(Paragraph cellContent) {
		return getCell(cellContent, new ADMPPDFCellProperties(null, Color.orange, 1));
	}

	/**
	 * With null properties the cell keeps iText's defaults.
	 */
	public PdfPCell getCell(Paragraph cellContent, ADMPPDFCellProperties cellProperties) {
		PdfPCell cell = new PdfPCell();
		if(cellProperties != null) {
			cellProperties.applyProperties(cell);
		}
		cell.addElement(cellContent);
		return cell;
	}

	public PdfPTable getTable(ArrayList columns,ArrayList data) {
		return getTable(columns, data, null, null, false);
	}

	public PdfPTable getTable(ArrayList columns,ArrayList data, boolean islargeTable) {
		return getTable(columns, data, null, null, islargeTable);
	}

	/**
	 * Builds a header row from column definitions, then one row per Hashtable in data.
	 * multipleValuesSids is not read. Exceptions are caught and printed, so the returned table may
	 * be null or partly filled.
	 */
	public PdfPTable getTable(ArrayList columns,ArrayList data, Hashtable multipleValuesSids, Hashtable columnWidths, boolean islargeTable) {

		PdfPTable table=null;
		try {
			boolean showSerialNo=JRFieldDesignUtil.getShowSerialNo();
			int serialNo = 1;
	        // "pageColumnWidth" must be present, since unboxing a missing value throws.
	        int pageColumnWidth = (Integer)inputParams.get("pageColumnWidth");
			int additionalCols = 0;
			if ( showSerialNo ) {
	            additionalCols++;
				if(inputParams.get("serialNo")!=null){
					serialNo = (Integer)inputParams.get("serialNo");
				}
			}
			
			// One width slot per column, plus one more at index 0 when serial numbers are shown.
			float[] tableColwidths = new float[columns.size() + additionalCols];
	        
			if ( showSerialNo ) {
				// The serial column takes a fixed 50 points out of the width budget.
				tableColwidths[0] = 50;
				pageColumnWidth -= 50;
			}
			
			if (columnWidths != null) {
				for(int i = 0; i < columns.size(); i++) {
					Properties col =(Properties)columns.get(i);
					// columnWidths is keyed by each column's Integer ATTRIB_ID; a column without
					// an entry fails the unboxing.
					tableColwidths[i + additionalCols]= (((Integer) columnWidths.get((Integer)col.get("ATTRIB_ID"))).floatValue());
				}
			}
			else {
				// The division is integer division done before the float conversion: 500 / 3 gives
				// 166.0, not 166.67. An empty column list throws ArithmeticException here.
				float colWidth = pageColumnWidth / columns.size();
				for(int i = 0; i < columns.size(); i++) {
					tableColwidths[i + additionalCols] = colWidth;
				}
			}
	        
			table = new PdfPTable(tableColwidths);
			// Rows may split across pages, but splitLate first tries to move a whole row to the
			// next page.
			table.setSplitRows(true);
			table.setSplitLate(true);
			table.setHorizontalAlignment(Element.ALIGN_LEFT);
			table.setRunDirection(PdfWriter.RUN_DIRECTION_LTR); 
	        
			if ( showSerialNo ) {
				/**
				 * Serial no column in header
				 */
				PdfPCell headerCell = getCell(getParagraph(rb.getString("admp.reports.common.export.Serial_no")), new ADMPPDFCellProperties(Color.LIGHT_GRAY, Color.GRAY, 15));
				table.addCell(headerCell);
			}
	        
			for(int i=0;i<columns.size();i++)
			{
				// Header columns may be Properties, HashMap or Hashtable, but the row loop below
				// casts each column to Properties.
				HashMap col = getMapFromObject(columns.get(i));
				// ATTRIB_DISP_NAME is a resource key, resolved through rb.
				String colName = rb.getString((String)col.get("ATTRIB_DISP_NAME"));
				PdfPCell headerCell = getCell(getParagraph(colName), new ADMPPDFCellProperties(Color.LIGHT_GRAY, Color.GRAY, 15));
				table.addCell(headerCell);
			}
	        // A large table is added to the document once the header row is in place. From then
	        // on, finished rows are added and then flushed in batches instead of holding every row in
	        // memory.
	        if(islargeTable){
	        	doc.add(table);
	        	table.flushContent();
	        }
	        
			for(int i=0;i<data.size();i++)
			{
				Hashtable result = (Hashtable)data.get(i);
				if ( showSerialNo ) {
					/**
					 * Serial no table rows
					 */
					table.addCell(getCell(getParagraph(Integer.toString(serialNo)), new ADMPPDFCellProperties(null, Color.GRAY, 15)));
					serialNo++;
				}
	            
				for(int j=0;j<columns.size();j++)
				{                            
					Properties col =(Properties)columns.get(j);
					String value = "";
					// Data cells are written only for columns whose RELATIONAL_TYPE is absent or
					// 0.
					if(col.get("RELATIONAL_TYPE")==null || (Integer)col.get("RELATIONAL_TYPE")==0 ){
						Object val = null;
						// An ATTRIB_ID lookup takes precedence over ATTRIB_COLUMN_NAME. A missing
						// value prints as "-".
						if ( col.get("ATTRIB_ID") != null ) {
							val = result.get((Integer)col.get("ATTRIB_ID"));
						} else if ( col.get("ATTRIB_COLUMN_NAME") != null ) {
							val = result.get((String)col.get("ATTRIB_COLUMN_NAME"));
						}
						if(val==null){
							value = "-";
						}else{
							value = val.toString();
						}
						table.addCell(getCell(getParagraph(ClientUtil.removeInvalidChars(value)), new ADMPPDFCellProperties(null, Color.GRAY, 15)));
					}
				}
				// The check is true at i = 0, 10, 20 and so on, so the first row is flushed alone
				// and later rows in batches of ten.
				if(islargeTable && i%10==0){
					doc.add(table);
					table.flushContent();
				}
			}
	        // A small table is added once, with spacing before and after.
	        if(!islargeTable){
	            table.setSpacingBefore(10);
	            table.setSpacingAfter(30);
	            doc.add(table);
	        }
	        // Adds any rows still pending after the last batch, then flushes them.
	        if(islargeTable){
	            doc.add(table);
	        }
	        // The table is flushed in both modes, so the returned table holds no pending rows.
	        table.flushContent();
	        if(islargeTable){
	            table.completeRow();
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}

		return table;
	}	
	

	/**
	 * Renders one table per dataList entry, paired by index with the column list in tableColumns.
	 * Returns the page count, or 0 if an exception occurs before it is read. The document and
	 * writer are closed in every case.
	 */
	public int fillSummaryReport(Map inputParams, ArrayList tableColumns, ArrayList dataList) throws Exception {
		int pagesCount = 0;
		try {

			this.inputParams=inputParams;			
			initialize();
			initPageHandler();
			addLogoAndTitle();

			Paragraph summaryHeading = new Paragraph();
			summaryHeading.setFont(getFont(boldFont, 12, null));
			summaryHeading.add(rb.getString("admp.reports.common.export.report_summary"));
			summaryHeading.setSpacingBefore(30);
			summaryHeading.setSpacingAfter(0);
			summaryHeading.setIndentationRight(45);
			doc.add(summaryHeading);

			for(int i=0;i<dataList.size();i++)
			{
				ArrayList data = (ArrayList)dataList.get(i);
				ArrayList colDetails = (ArrayList)tableColumns.get(i);
				// Table entries are not in large-table mode, so each one is added whole with
				// spacing.
				getTable(colDetails,data);
			}
			pagesCount=writer.getPageNumber();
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
	 * Renders a single table in large-table mode, so rows are written in batches. Returns the
	 * writer's page number after rendering.
	 */
	public int exportReport(Map inputParams, ArrayList columns,ArrayList list, Hashtable multipleValuesSids, Hashtable columnWidths) throws Exception {
		int pagesCount = 0;
		try {
			this.inputParams=inputParams;			
			initialize();
			initPageHandler();
			addLogoAndTitle();
			boolean islargeTable=true;
			getTable(columns,list,  multipleValuesSids,columnWidths, islargeTable);
			pagesCount=writer.getPageNumber();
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
	 * Copies the entries into a new HashMap; any other object type yields an empty map. Properties
	 * is checked first, and since it is itself a Hashtable, it is copied through that branch.
	 */
	public static HashMap  getMapFromObject(Object tempObj){
		HashMap map = new HashMap();
	    if(tempObj instanceof Properties){
	    	map.putAll((Properties)tempObj);
	    }
	    else if(tempObj instanceof HashMap){
	    	map.putAll((HashMap)tempObj);
	    }
	    else if(tempObj instanceof Hashtable){
	    	map.putAll((Hashtable)tempObj);
	    }
	    return map;
	}
}
