package com.calvodex.ads.fw.common.export.itext.design;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.FontSelector;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEvent;
import com.lowagie.text.pdf.PdfWriter;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.awt.Image;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Interface that specifies the required methods to be implemented by a product
 *
 */
public interface ITextDesign {
	
	/**
	 * Specifies required iText font selectors
	 */
	HashMap<String, FontSelector> FONT_SELECTOR_MAP = new HashMap<>();
	
	/**
	 * Specifies comma separated list of fonts to be used in pdf
	 */
	String FONTS = ObjectFactory.getServiceProperty("ads.export.fonts", "KozMinPro-Regular,UniJIS-UCS2-H,STSong-Light,UniGB-UCS2-H,HYSMyeongJo-Medium,UniKS-UCS2-H");
	
	/**
	 * Used to return pdf page event handler required to customise header and footer
	 *
	 * @param indexParams
	 *
	 * @return PdfPageEvent
	 */
	PdfPageEvent getPageEventHandler(JSONObject indexParams);
	
	/**
	 * Used to fill pdf index page details
	 *
	 * @param document
	 * @param pdfWriter
	 * @param indexParams
	 *
	 * @throws Exception
	 */
	void fillIndexPage(Document document, PdfWriter pdfWriter, JSONObject indexParams) throws Exception;
	
	/**
	 * Used to add export item title to the PDF
	 *
	 * @param document
	 * @param exportItem
	 * @param pdfWriter
	 *
	 * @throws Exception
	 */
	void addTitle(Document document, ExportItem exportItem, PdfWriter pdfWriter) throws Exception;
	
	/**
	 * Used to add title to PDF
	 *
	 * @param document
	 * @param title
	 *
	 * @throws Exception
	 */
	void addTitle(Document document, String title) throws Exception;

	/**
	 * Used to add image to PDF
	 *
	 * @param document
	 * @param pdfWriter
	 * @param image
	 * @param params
	 *
	 * @throws Exception
	 */
	void addImageToDocument(Document document, PdfWriter pdfWriter, Image image, JSONObject params) throws Exception;
	
	/**
	 * Used to initiate new PDF table
	 *
	 * @param document
	 * @param params
	 *
	 * @return PdfPTable
	 *
	 * @throws Exception
	 */
	PdfPTable initNewTable(Document document, JSONObject params) throws Exception;
	
	/**
	 * Used to populate table
	 *
	 * @param table
	 * @param document
	 * @param pdfWriter
	 * @param params
	 * @param index
	 * @param values
	 *
	 * @throws Exception
	 */
	void populateTable(PdfPTable table, Document document, PdfWriter pdfWriter, JSONObject params, int index, JSONObject values) throws Exception;
	
	/**
	 * Used to complete table
	 *
	 * @param table
	 * @param document
	 * @param pdfWriter
	 * @param params
	 *
	 * @throws Exception
	 */
	void completeTable(PdfPTable table, Document document, PdfWriter pdfWriter, JSONObject params) throws Exception;
	
	/**
	 * Used to fill with no data
	 *
	 * @param document
	 * @param exportItem
	 *
	 * @throws Exception
	 */
	void fillWithNoData(Document document, ExportItem exportItem) throws Exception;
	
	/**
	 * Used to set font
	 *
	 * @param font
	 */
	void setFont(Font font);
	
	/**
	 * Used to get font
	 *
	 * @return Font
	 */
	Font getFont();
	
	/**
	 * Used to handle other item types other than table, image and no data
	 *
	 * @param document
	 * @param font
	 * @param exportItem
	 * @param pdfWriter
	 *
	 * @throws Exception
	 */
	void handleCustomItemType(Document document, Font font, ExportItem exportItem, PdfWriter pdfWriter) throws Exception;
}
