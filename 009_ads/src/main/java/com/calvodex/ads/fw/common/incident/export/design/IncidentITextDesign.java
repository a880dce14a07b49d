/*
 * Renders incident export items into an iText PDF as tables. handleCustomItemType routes "details"
 * items to grids of label rows over value rows, three keys per grid. It routes "data" items to one
 * header table and one value table per non-empty tab. Evidence tabs also build one detail table
 * per row, and these are printed on separate pages after all tabs. Labels are resolved through a
 * resource bundle cached on first use, and the running exportedCount is reported after each
 * non-empty tab. Nearly all cells come from a chain of getCell overloads that fill in defaults and
 * end in the fifteen-argument version.
 */
package com.calvodex.ads.fw.common.incident.export.design;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;
import com.calvodex.ads.fw.common.export.itext.design.DefaultITextDesign;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncidentITextDesign extends DefaultITextDesign{
	
	/**
	 * Keys per details grid; populateIncidentDetails emits a table each time this many keys have
	 * been collected.
	 */
	private int defaultDetailsColumns = 3;
	
	/**
	 * Loaded by the first getResolvedText call and reused afterwards.
	 */
	private ADSResourceBundle resourceBundle;
	
	public static final String INCIDENT_DETAILS = "details";
	public static final String INCIDENT_DATA = "data";
	public static final String EXPORT_TAB = "tab";
	public static final String PARAMS = "params";
	public static final String WIDTH = "width";
	public static final String DETAIL_FIELDS = "detailFields";
	public static final String FULL_DATA = "fullData";
	public static final String TAB_SPACE = "    ";
	/**
	 * Counts non-empty tabs over every data item this instance handles; it is never reset, so a
	 * later item continues from the earlier total.
	 */
	public int exportedCount = 0;
	
	/**
	 * Constant names are compared with the tab string; in this class only EVIDENCE is tested.
	 */
	public enum ExportType{
		EVIDENCE,
		NOTES,
		ACTIVITY
	}

	@Override
	public void handleCustomItemType(Document document, Font font, final ExportItem exportItem) throws Exception{
		// Items of any other type produce no output here.
		if(INCIDENT_DETAILS.equals(exportItem.getType())) {
			populateIncidentDetails(document, exportItem, defaultDetailsColumns);
		}else if(INCIDENT_DATA.equals(exportItem.getType())) {
			populateIncidentData(document, exportItem);
		}
	}
	
	/**
	 * Each data source entry is one tab holding a "tab" name and a "data" array of row objects;
	 * the item's params supply the column keys and optional widths.
	 */
	protected void populateIncidentData(final Document document, final ExportItem exportItem) throws Exception {
		final DataSource dataSource = exportItem.getDataSource();
		final JSONObject paramDetails = exportItem.getParams();
		// Stays an empty map unless an evidence tab is exported, in which case handleFullData
		// returns without adding pages.
		Map<String, ArrayList<PdfPTable>> fullDataTable = new HashMap<>();
		while(dataSource != null && dataSource.hasNext()) {
			JSONObject nextObj = (JSONObject) dataSource.next();
			String tab = nextObj.getString(EXPORT_TAB);
			JSONArray data1 = nextObj.getJSONArray("data");
			
			// An empty tab gets no title and no tables, and it does not raise exportedCount.
			if(data1.length() > 0) {
				// The params array must be present, since its length sizes both tables and the
				// widths array.
				final JSONArray paramArr = paramDetails.optJSONArray(PARAMS);
				final JSONObject widthObj = paramDetails.optJSONObject(WIDTH);
				
				addTitle(document, getResolvedText(tab));
				
				// The widths are relative weights that PdfPTable scales to the 100% table width.
				final int[] widths = new int[paramArr.length()];
				final PdfPTable headerTable = new PdfPTable(paramArr.length());
				headerTable.setWidthPercentage(100);
				
				final PdfPTable valueTable = new PdfPTable(paramArr.length());
				valueTable.setWidthPercentage(100);
				
				// creating header column
				for (int j = 0; j < paramArr.length(); j++) {
					final String key = paramArr.optString(j);
					widths[j] = getCellWidth(key, widthObj);
					// The first evidence header cell becomes local destination "profile1", which
					// the name link in the details grid jumps to.
					if(j == 0 && ExportType.EVIDENCE.name().equals(tab)){
						headerTable.addCell(getCell(8, getResolvedText(key), new Color(255, 255, 255), new Color(53, 68, 76), 0, null, "profile1"));
					}else{
						headerTable.addCell(getCell(8, getResolvedText(key), new Color(255, 255, 255), new Color(53, 68, 76), 0, null));
					}

				}
				headerTable.setWidths(widths);
				// With split-late off, a tall row is split across pages instead of being moved
				// whole to the next page.
				headerTable.setSplitLate(false);
				document.add(headerTable);
				valueTable.setWidths(widths);
				
				// creating value column
				for (int i = 0; i < data1.length(); i++) {
					JSONObject tabData = data1.getJSONObject(i);
					for (int j = 0; j < paramArr.length(); j++) {
						String key = paramArr.optString(j);
						// A key missing from the row yields an empty string, and tab characters
						// become four spaces.
						final String value = tabData.optString(key).replaceAll("\t", TAB_SPACE);
						// Cells are added row by row, so each data row fills exactly
						// paramArr.length() columns; i is the zero-based row index.
						valueTable.addCell(handleValueExport(key, value, tab, tabData, widthObj, i));
					}
				}
				
				valueTable.setSplitLate(false);
				document.add(valueTable);
				
				if(ExportType.EVIDENCE.name().equals(tab)) {
					// Each evidence tab replaces the map rather than merging into it.
					fullDataTable = fillFullData(data1, paramDetails, document);
				}
				
				exportedCount++;
				// The export id is read from params.details.EXPORT_ID, and optLong gives 0 when
				// that key is absent.
				final long exportId = exportItem.getParams().optJSONObject("details").optLong("EXPORT_ID");
				ObjectFactory.getInstance().getExportAdapter().updateExportedEntries(exportId, exportedCount);
			}
		}
		// Evidence detail pages are written only after every tab has been added.
		handleFullData(fullDataTable, document);
	}
	
	/**
	 * Builds one two-column label/value table per evidence row, with column weights of 147.5 to
	 * 345. Results are wrapped under FULL_DATA for handleFullData.
	 */
	protected Map<String, ArrayList<PdfPTable>> fillFullData(final JSONArray data, final JSONObject paramDetails, final Document document) throws Exception {
		final ArrayList<PdfPTable> fullDataTable = new ArrayList<>();
		for(int i=0; i<data.length(); i++) {
			final PdfPTable table = new PdfPTable(2);
			table.setWidthPercentage(100);
			table.setWidths(new float[]{147.5f, 345f});
			
			JSONObject tabData = data.getJSONObject(i);
			final JSONArray params = paramDetails.optJSONArray(DETAIL_FIELDS);
			for(int j=0; j<params.length(); j++) {
				final String key = params.optString(j);
				final String value = tabData.optString(key).replaceAll("\t", TAB_SPACE);
				// Only the first label of each table becomes a local destination named by that
				// row's INCIDENT_UUID, so links to that id land at the start of the table.
				table.addCell(getCell(getResolvedText(key), 1, new Color(228, 228, 228), j == 0 ? tabData.optString("INCIDENT_UUID") : null));
				table.addCell(getCell(value, 1, new Color(228, 228, 228)));
			}
			table.setSplitLate(false);
			fullDataTable.add(table);
		}
		final Map<String, ArrayList<PdfPTable>> result = new HashMap<>();
		result.put(FULL_DATA, fullDataTable);
		return result;
	}
	
	protected void handleFullData(Map<String, ArrayList<PdfPTable>> fullDataTable, Document document) throws Exception {
		// Numbering starts at 1, so the third table is titled with the heading text followed by "
		// 3".
		int detailCount = 1;
		final ArrayList<PdfPTable> fullData = fullDataTable.get(FULL_DATA);
		if(fullData == null) {
			return;
		}
		for(final PdfPTable table : fullData) {
			// Each detail table starts on a fresh page.
			document.newPage();
			addTitle(document, getResolvedText("ads.incident.export.alert_heading") + " " + detailCount++);
			document.add(table);
		}
	}
	
	/**
	 * Splits INCIDENT_KEY_LIST into chunks of columnLength; with 7 keys and 3 columns, grids of 3,
	 * 3 and 1 keys are added. The key list must be present in each entry.
	 */
	protected void populateIncidentDetails(final Document document, final ExportItem exportItem, final int columnLength) throws Exception{
		final DataSource dataSource = exportItem.getDataSource();
		while(dataSource != null && dataSource.hasNext()) {
			JSONObject data = (JSONObject) dataSource.next();
			JSONArray keyList = data.optJSONArray("INCIDENT_KEY_LIST");
			List<String> keys = new ArrayList<>();
			for(int i=0; i<keyList.length(); i++){
				final String key = keyList.optString(i);
				keys.add(key);
				if(keys.size() % columnLength == 0){
					addDetailsTable(document, keys, data);
					keys = new ArrayList<>();
				}
			}
			// Adds the final short chunk that did not reach columnLength.
			if(!keys.isEmpty()) {
				addDetailsTable(document, keys, data);
			}
		}
		
	}
	
	protected void addDetailsTable(final Document document, final List<String> keys, final JSONObject data) throws Exception {
		// Integer division: 3 keys give 33 each, and since widths are relative, the sum of 99
		// still fills the page.
		final int width = 100 / keys.size();
		final int[] widths = new int[keys.size()];
		Arrays.fill(widths, width);
		final PdfPTable headerTable = new PdfPTable(keys.size());
		headerTable.setWidthPercentage(100);
		headerTable.setWidths(widths);
		
		final PdfPTable valueTable = new PdfPTable(keys.size());
		valueTable.setWidthPercentage(100);
		valueTable.setWidths(widths);
		
		for(final String key : keys){
			// Borderless grey label with 15 left, 5 right, 0 top and 2 bottom padding.
			headerTable.addCell(getCell(9, getResolvedText(key), 15, 5, 0, 2, new Color(102, 102, 102), new Color(243, 245, 249), 0, null));
			//setting link value for Name field
			if(key.equals("ads.incident.name")) {		
				// Passes an empty text and source "profile1", so the visible content is only the
				// link chunk whose text is the incident name.
				valueTable.addCell(getCell(1, 1, 9, "", 15, 5, 0, 10, new Color(0, 0, 0), new Color(243, 245, 249), "profile1", null, data.optString(key), 0, null));
			}else {
			valueTable.addCell(getCell(9, data.optString(key), 15, 5, 0, 10, new Color(0, 0, 0), new Color(243, 245, 249), 0, null));
			}
		}
		
		headerTable.completeRow();
		headerTable.setSplitLate(false);
		
		valueTable.completeRow();
		valueTable.setSplitLate(false);
	
		document.add(headerTable);
		document.add(valueTable);
	}
	
	/**
	 * These overloads only fill defaults: font size 8, black text, padding 5/5/0/10, and no
	 * background, link or border colour.
	 */
	protected PdfPCell getCell(String text){
		return getCell(8, text, new Color(0, 0, 0));
	}
	
	protected PdfPCell getCell(final String text, final Color bgColor){
		return getCell(8, text, new Color(0, 0, 0), bgColor);
	}
	protected PdfPCell getCell(final String text, final int border, final Color borderColor) {
		return getCell(text, null, border, borderColor);
	}
	
	/**
	 * Makes the text itself a local destination anchor; fillFullData uses this for its label
	 * cells.
	 */
	protected PdfPCell getCell(final String text, final int border, final Color borderColor, final String destination){
		return getCell(1, 1, 8, text, 5, 5, 0, 10, new Color(0, 0, 0), null, null, destination, null, border, borderColor);
	}
	
	protected PdfPCell getCell(final String text, final Color bgColor, final int border, final Color borderColor){
		return getCell(1, 1, 8, text, 5, 5, 0, 10, new Color(0, 0, 0), bgColor, null, null, null, border, borderColor);
	}
	
	protected PdfPCell getCell(final int fontSize, final String text, final Color fontColor, final Color bgColor, final int border, final Color borderColor){
		return getCell(1, 1, fontSize, text, 5, 5, 0, 10, fontColor, bgColor, null, null, null, border, borderColor);
	}
	
	protected PdfPCell getCell(final int fontSize, final String text, final Color fontColor, final Color bgColor, final int border, final Color borderColor, final String destination){
		return getCell(1, 1, fontSize, text, 5, 5, 0, 10, fontColor, bgColor, null, destination, null, border, borderColor);
	}
	
	protected PdfPCell getCell(final int fontSize, final String text, final Color fontColor){
		return getCell(fontSize, text, 5, 5, 0, 10, fontColor);
	}
	
	protected PdfPCell getCell(final int fontSize, final String text, final Color fontColor, final Color bgColor){
		return getCell(fontSize, text, 5, 5, 0, 10, fontColor, bgColor);
	}
	
	protected PdfPCell getCell(final int fontSize, final String text, final float leftPadding, final float rightPadding, final float topPadding, final float bottomPadding, final Color fontColor){
		return getCell(fontSize, text, leftPadding, rightPadding, topPadding, bottomPadding, fontColor, null, null, null, null);
	}
	
	protected PdfPCell getCell(final int fontSize, final String text, final float leftPadding, final float rightPadding, final float topPadding, final float bottomPadding, final Color fontColor, final Color bgColor){
		return getCell(fontSize, text, leftPadding, rightPadding, topPadding, bottomPadding, fontColor, bgColor, null, null, null);
	}
	
	protected PdfPCell getCell(final int fontSize, final String text, final float leftPadding, final float rightPadding, final float topPadding, final float bottomPadding, final Color fontColor, final Color bgColor, final int border, final Color borderColor){
		return getCell(1, 1, fontSize, text, leftPadding, rightPadding, topPadding, bottomPadding, fontColor, bgColor, null, null, null, border, borderColor);
	}

	protected PdfPCell getCell(final int fontSize, final String text, final float leftPadding, final float rightPadding, final float topPadding, final float bottomPadding, final Color fontColor, final Color bgColor, final String source, final String destination, final String linkText){
		return getCell(1, 1, fontSize, text, leftPadding, rightPadding, topPadding, bottomPadding, fontColor, bgColor, source, destination, linkText);
	}
	
	/**
	 * Defaults border to 1, which getCell leaves unchanged, so the cell keeps its PdfPCell default
	 * border.
	 */
	protected PdfPCell getCell(final int rowSpan, final int colSpan, final int fontSize, final String text, final float leftPadding, final float rightPadding, final float topPadding, final float bottomPadding, final Color fontColor, final Color bgColor, final String source, final String destination, final String linkText){
		return getCell(rowSpan, colSpan, fontSize, text, leftPadding, rightPadding, topPadding, bottomPadding, fontColor, bgColor, source, destination, linkText, 1, null);
	}
	
	/**
	 * Builds the cell in composite mode by adding a Paragraph, so the cell's alignment, padding
	 * and leading shape the laid-out text.
	 */
	protected PdfPCell getCell(final int rowSpan, final int colSpan, final int fontSize, final String text, final float leftPadding, final float rightPadding, final float topPadding, final float bottomPadding, final Color fontColor, final Color bgColor, final String source, final String destination, final String linkText, final int border, final Color borderColor){
		final PdfPCell cell = new PdfPCell();
		cell.setRowspan(rowSpan);
		cell.setColspan(colSpan);
		final Font font = getFont();
		font.setSize(fontSize);
		font.setColor(fontColor);
		cell.setPaddingLeft(leftPadding);
		cell.setPaddingRight(rightPadding);
		cell.setPaddingTop(topPadding);
		cell.setPaddingBottom(bottomPadding);
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		
		// Only 0 is applied, giving a borderless cell; any other value keeps the default border.
		if(border == 0) {
			cell.setBorder(border);
		}
		
		if(bgColor != null) {
			cell.setBackgroundColor(bgColor);
		}
			
		if(borderColor != null) {
			cell.setBorderColor(borderColor);
		}
		
		// Sets leading to 1.5 times the font size, with no fixed part.
		cell.setLeading(1f, 1.5f);
		Paragraph paragraph = new Paragraph(text, font);
		
		// source wins over destination. The cell shows the text followed by a blue jump link to
		// source, labelled "    #Details" when linkText is null.
		if(source != null) {
			
			String detailsLink = linkText == null ? "    #Details" : linkText;
			
			Chunk link = new Chunk(detailsLink, getFont());
			link.setLocalGoto(source);
			link.getFont().setColor(new Color(20, 135, 182));
			link.getFont().setSize(fontSize);
			paragraph.add(link);
		}else if(destination != null) {

			// The paragraph is rebuilt so the text appears once, as an anchor chunk that goto
			// links can target.
			paragraph = new Paragraph();
			Chunk link = new Chunk(text, font);
			link.setLocalDestination(destination);
			paragraph.add(link);
		}
		
		cell.addElement(paragraph);
		
		return cell;
	}
	
	/**
	 * Hook for subclasses to style value cells; here only value is used, giving a plain bordered
	 * cell with a light grey border.
	 */
	protected PdfPCell handleValueExport(final String key, final String value, final String tab, final JSONObject tabData, final JSONObject widthObj, final int count) throws Exception{
		return getCell(value, 1, new Color(228, 228, 228));
	}
	
	@Override
	public void addTitle(final Document document, final String title) throws Exception{
		final PdfPTable headTable = new PdfPTable(1);
		headTable.setWidthPercentage(100);
		headTable.setWidths(new int[]{100});
		headTable.addCell(getCell(9, title, 15, 5, 30, 10, new Color(0, 0, 0), null, 0, null));
		headTable.completeRow();	
		document.add(headTable);
	}
	
	protected String getResolvedText(final String text) throws Exception{
		if(resourceBundle == null) {
			resourceBundle = I18N.getInstance().getBundle();
		}
		return resourceBundle.getString(text);
	}
	
	/**
	 * Returns 100 when no width object is given. Otherwise every key must map to an integer
	 * string, for example {"NAME":"30"} gives 30, because a missing key yields "" and parseInt
	 * throws.
	 */
	protected int getCellWidth(String key, JSONObject widthObj) {
		
		int width = 100;
		if(widthObj != null) {
			width = Integer.parseInt(widthObj.optString(key));
		}
		
		return width;
	}
}
