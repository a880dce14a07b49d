/*
 * Writes an export's items into one PDF or CSV output and reports progress while it does so. For
 * PDF, exportAsPdf builds an iText document, applies the design's font, index page and page
 * events, then renders each item as an image, a table streamed row by row from its DataSource, or
 * a custom type. For CSV, exportAsCSV decides whether to wrap the output in a zip (password or one
 * entry per item) and hands the stream to generateCsv, which writes each item's rows as text. Both
 * paths count exported rows, poll for cancellation through ExportHandler.checkUpdatedOrStopped,
 * and may record the final count with the export adapter.
 */
package com.calvodex.ads.fw.common.export.itext;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.calvodex.ads.fw.common.export.ExportData;
import com.calvodex.ads.fw.common.export.ExportHandler;
import com.calvodex.ads.fw.common.export.ExportManager;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;
import com.calvodex.ads.fw.common.export.itext.design.ITextDesign;
import com.calvodex.ads.fw.common.export.util.ExportUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.awt.Image;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;

import org.json.JSONObject;

/**
 * class is a base handler for iText operations
 *
 */
public class ITextHandler {
	
	/**
	 * Specifies the key to retrieve font style set for pdf content
	 */
	private static final String KEY_PDF_FONT = "ads.export.pdf_font";
	
	/**
	 * Specifies the key to retrieve encoding set for pdf content
	 */
	private static final String KEY_PDF_ENCODING = "ads.export.pdf_encoding";
	
	/**
	 * Specifies the key to retrieve encoding type set for csv content
	 */
	private static final String KEY_CSV_ENCODING = "csv.encoding";
	
	/**
	 * Specifies the default encoding type set for csv content
	 */
	private static final String DEFAULT_CSV_ENCODING = "UTF-8";
	
	/**
	 * Used to generate pdf table files
	 *
	 * @param exportData
	 *
	 * @throws Exception
	 */
	public static void exportAsPdf(ExportData exportData) throws Exception {
		final long totalEntries = exportData.getTotalEntries();
		// The interval derived from the total is passed on each row to checkUpdatedOrStopped,
		// which decides when to report progress and check for cancellation.
		long updateInterval = ExportHandler.getUpdateInterval(totalEntries);
		Document document = null;
		OutputStream outputStream = null;
		ITextDesign design = exportData.getDesign();
		
		try {
			List<ExportItem> exportItems = exportData.getExportItems();
			outputStream = exportData.getOutputStream();
			document = new Document(exportData.getPage());
			// The writer is bound to the document and stream before the document is opened, so
			// every page written afterwards goes to this stream.
			final PdfWriter pdfWriter = PdfWriter.getInstance(document, outputStream);
			
			// Encryption is applied only to a single-report export that has a password;
			// multi-report exports skip it even when a password is set.
			if(!exportData.getIsMultiReportExport()) {
				final String password = exportData.getPassword();
				
				if(password != null) {
					pdfWriter.setEncryption(password.getBytes(), password.getBytes(), 2068, 2);
					pdfWriter.createXmpMetadata();
				}
			}
			
			// Margins are set before open() so the first page already uses them.
			document.setMargins(20, 20, 40, 50);
			document.open();
			JSONObject indexParams = exportData.getIndexPageParams();
			BaseFont baseFont;
			Font font = new Font(Font.BOLD);
			String pdfFont = CommonUtil.getProductParamValue(KEY_PDF_FONT, ExportHandler.i18nText(KEY_PDF_FONT));
			
			// The bold default font is kept when the lookup returns the key itself; otherwise a
			// base font is built from the configured font name and encoding.
			if(!pdfFont.equalsIgnoreCase(KEY_PDF_FONT)) {
				String pdfEncoding = CommonUtil.getProductParamValue(KEY_PDF_ENCODING, ExportHandler.i18nText(KEY_PDF_ENCODING));
				baseFont = BaseFont.createFont(pdfFont, pdfEncoding, false);
				font = new Font(baseFont);
			}
			
			design.setFont(font);
			ExportAdapter exportAdapter = (ExportAdapter)ObjectFactory.getInstance().getImpl("EXPORT_IMPL_CLASS", true);
			// The adapter may rewrite the index parameters before both the page event handler and
			// the index page read them.
			indexParams = exportAdapter.customisePdfIndexPage(indexParams);
			// The page event handler is registered before the index page is filled, so page events
			// already fire for the index pages.
			pdfWriter.setPageEvent(design.getPageEventHandler(indexParams));
			design.fillIndexPage(document, pdfWriter, indexParams);
			long exportedEntries = 0L;
			// The status is checked once before any item is written, so an export already being
			// cancelled produces only the no-data block.
			boolean isStopped = "CANCELLING".equals(exportAdapter.getExportStatus(exportData.getExportId()));
			
			if(!isStopped && exportItems != null && exportItems.size() > 0) {
	            final Iterator<ExportItem> itemIterator = exportItems.iterator();
	            
	            while(itemIterator.hasNext()) {
	            	final ExportItem exportItem = itemIterator.next();
	            	
	            	if(exportItem.getTitle() != null) {
	            		if(exportItem.getTitle() != null) {
	            			design.addTitle(document, exportItem, pdfWriter);
	            		}
	            		
	            		if("ITEM_IMAGE".equals(exportItem.getType())) {
	            			float y = pdfWriter.getVerticalPosition(false);
	            			
	            			// move to a new page when the image does not fit below the title
	            			if((y - 280.0F - 50.0F - 56.0F) < 0) {
	            				document.newPage();
	            			}
	            		}
	            	}
	            	
	            	// An image item uses only the first object from its data source; if the source
	            	// is missing or empty, a no-data block is written instead.
	            	if("ITEM_IMAGE".equals(exportItem.getType())) {
	            		DataSource dataSource = exportItem.getDataSource();
	            		
	            		if(dataSource != null && dataSource.hasNext()) {
	            			design.addImageToDocument(document, pdfWriter, (Image)dataSource.next(), exportItem.getParams());
	            		}
	            		else {
	            			design.fillWithNoData(document, exportItem);
	            		}
	            	}
	            	else if("ITEM_TABLE".equals(exportItem.getType())) {
	            		final DataSource dataSource = exportItem.getDataSource();
	            		
	            		if(dataSource != null && dataSource.getTotalCount() != 0) {
	            	    	final JSONObject params = exportItem.getParams();
	            	    	PdfPTable table = design.initNewTable(document, params);
	            	        int index = 0;
	            	    	
	            	        // A totalEntries of 0 means no cap. exportedEntries is shared across
	            	        // all table items, so with a cap of 100 and a first table of 60 rows,
	            	        // the second table stops after 40.
	            	        while(!isStopped && dataSource.hasNext() && (totalEntries == 0 || exportedEntries < totalEntries)) {
	            	        	final JSONObject values = (JSONObject)dataSource.next();
	            	    		index++;
	            	    		design.populateTable(table, document, pdfWriter, params, index, values);
	            	    		exportedEntries++;
	            	    		// Once the returned flag is true, later table items still get
	            	    		// initNewTable and completeTable, but their row loop does not run.
	            	    		isStopped = ExportHandler.checkUpdatedOrStopped(exportedEntries, updateInterval, exportData, isStopped, exportAdapter);
	            	    		
	            	    		if(isStopped) {
	            	    			pdfWriter.flush();
	            	    		}
	            	        }
	            	        
	            	        // Termination is signalled to the data source whether the loop ended
	            	        // by exhaustion, by the cap or by cancellation.
	            	        dataSource.handleTermination();
	            	        design.completeTable(table, document, pdfWriter, params);
	            		}
	            		else {
	            			design.fillWithNoData(document, exportItem);
	            		}
	            	}
	            	else {
	            		design.handleCustomItemType(document, font, exportItem, pdfWriter);
	            	}
	            }
				
	            if(exportData.isupdateExportEntries()) {
	            	exportAdapter.updateExportedEntries(exportData.getExportId(), exportedEntries);
	            }
			}
			else {
				// Reached when there are no items or the export was already cancelling, and passes
				// a null item to the design.
				design.fillWithNoData(document, null);
			}
		}
		finally {
            // The document is closed even when rendering throws, which also finishes the PDF
            // written so far.
            if(document != null) {
            	document.close();
            }
			
			// document.close() already closes the OutputStream
			exportData.setOutputStream(null);
		}
	}
	
	/**
	 * Used to generate csv table files
	 * 
	 * @param outputStream
	 * @param exportData
	 * @param exportItems
	 *
	 * @throws Exception
	 */
	public static void generateCsv(OutputStream outputStream, ExportData exportData, List<ExportItem> exportItems) throws Exception {
		final long totalEntries = exportData.getTotalEntries();
		long updateInterval = ExportHandler.getUpdateInterval(totalEntries);
		// When the encoding lookup returns its own key, UTF-8 is used for every byte written
		// below.
		String csvEncoding = ExportHandler.i18nText(KEY_CSV_ENCODING);
		
		if(csvEncoding.equalsIgnoreCase(KEY_CSV_ENCODING)) {
			csvEncoding = DEFAULT_CSV_ENCODING;
		}
		
		long exportedEntries = 0L;
		boolean isStopped = false;
		ExportAdapter exportAdapter = (ExportAdapter)ObjectFactory.getInstance().getImpl("EXPORT_IMPL_CLASS", true);
        
		if(exportItems != null && exportItems.size() > 0) {
			// Unlike the PDF path, the item loop itself checks isStopped, so after cancellation no
			// further items or zip entries are written.
			for(int itemIndex = 0; !isStopped && itemIndex < exportItems.size(); itemIndex++) {
				ExportItem exportItem = exportItems.get(itemIndex);
				
				// With separate files, exportAsCSV has already opened the entry for item 0, so
				// only later items open their own entry here; each one is closed at the end of the
				// iteration.
				if(exportData.isSeparateFilesRequired() && itemIndex > 0) {
					((ZipOutputStream)outputStream).putNextEntry(ExportManager.getZipParams(exportData, itemIndex));
				}
				
                if(exportItem.getTitle() != null) {
					outputStream.write((exportItem.getTitle() + "\n").getBytes(csvEncoding));
				}
				
				final DataSource dataSource = exportItem.getDataSource();
	        	final JSONObject params = exportItem.getParams();
                
	        	if(dataSource != null && dataSource.getTotalCount() != 0) {
	        		int index = 0;
	        		
	                // index 0 is the header row, so the cap is per item and allows the header plus
	                // totalEntries rows: with totalEntries 2, indices 0, 1 and 2 are written.
	                while(!isStopped && dataSource.hasNext() && (totalEntries == 0 || index <= totalEntries)) {
	            		final JSONObject values = (JSONObject)dataSource.next();
	                	
	                    if(exportItem.isIndexNeeded()) {
	                        // The index column shows "#" on the header row and the 1-based row
	                        // number on data rows, each quoted and followed by a comma.
	                        outputStream.write(("\"" + (index == 0 ? "#" : index) + "\",").getBytes(csvEncoding));
	                    }
	                    
	                    // The row's "data" string is written unchanged; no quoting or escaping is
	                    // added here.
	                    outputStream.write(values.optString("data").getBytes(csvEncoding));
	                    outputStream.write("\n".getBytes(csvEncoding));
	                    
	                    // The header row is counted only for custom-design items, so three data
	                    // rows after a header give exportedEntries 3.
	                    if(index != 0 || exportItem.isCustomDesign()) {
	            			exportedEntries++;
	            		}
	                    
	                    isStopped = ExportHandler.checkUpdatedOrStopped(exportedEntries, updateInterval, exportData, isStopped, exportAdapter);
	                    index++;
	                }
				
	                // A blank line separates each item's rows from the next item.
	                outputStream.write("\n".getBytes(csvEncoding));
	        	}
	        	else {
	        		// An item without rows writes the "response" carried in its params when
	        		// present, otherwise a quoted no-data message.
	        		if(params != null && params.has("response")) {
	        			exportData.parseAndWriteResponseFromParams(outputStream, params, csvEncoding);
	        			outputStream.write("\n".getBytes(csvEncoding));
	        		}
	        		else {
	        			outputStream.write("\"".getBytes(csvEncoding));
	                    String noDataMsg = ExportUtil.getExportNoDataMessage(exportItem);
						outputStream.write(noDataMsg.getBytes(csvEncoding));
	                    outputStream.write("\"\n".getBytes(csvEncoding));
					}
				}
	        	
				if(exportData.isSeparateFilesRequired()) {
					((ZipOutputStream)outputStream).closeEntry();
				}
			}
			
			if(exportData.isupdateExportEntries()) {
				ObjectFactory.getInstance().getExportAdapter().updateExportedEntries(exportData.getExportId(), exportedEntries);
			}
		}
		else {
			// With no items, only the localised no-data text is written, without a trailing
			// newline.
			outputStream.write(ExportHandler.i18nText("ads.export.noData").getBytes(csvEncoding));
		}
	}
	
	/**
	 * Used to handle csv creation
	 * 
	 * @param exportData
	 *
	 * @throws Exception
	 */
	public static void exportAsCSV(ExportData exportData) throws Exception {
		List<ExportItem> exportItems = exportData.getExportItems();
		
		// A zip is used when a single-report export is password protected, or whenever each item
		// needs its own file.
		if((exportData.isPasswordProtected() && !exportData.getIsMultiReportExport()) || exportData.isSeparateFilesRequired()) {
			ZipOutputStream zout = exportData.isPasswordProtected() ? new ZipOutputStream(exportData.getOutputStream(), exportData.getPassword().toCharArray()) : new ZipOutputStream(exportData.getOutputStream());
			// Entry index 0 names the first item's file when separate files are needed; -1 is
			// passed for the single combined entry.
			zout.putNextEntry(ExportManager.getZipParams(exportData, exportData.isSeparateFilesRequired() ? 0 : -1));
			generateCsv(zout, exportData, exportItems);
			// The zip is flushed and closed here so the archive is complete once generateCsv
			// returns.
			zout.flush();
			zout.close();
		}
		else {
			// Without zipping, the export's own stream is written directly and is not closed by
			// this method.
			generateCsv(exportData.getOutputStream(), exportData, exportItems);
		}
	}
	
}
