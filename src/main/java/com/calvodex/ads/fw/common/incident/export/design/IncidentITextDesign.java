/*
 * Renders incident export items into a PDF with OpenPDF (com.lowagie) tables. handleCustomItemType
 * dispatches on the item type to one of three writers: incident detail grids, per-tab data tables,
 * or ticket status. Each writer pulls JSON objects from the item's DataSource and builds PdfPTable
 * objects through the getCell overloads, which all end in one cell factory. The per-tab writer
 * keeps a running export counter in exportedCount and reports it through the export adapter after
 * each non-empty tab. Evidence tabs also build one key/value page per record, appended after all
 * tabs.
 */
package com.calvodex.ads.fw.common.incident.export.design;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.FontSelector;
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

public class IncidentITextDesign extends DefaultITextDesign {

	/**
	 * Number of key columns per detail grid row; each group of this many present keys becomes its
	 * own header/value table pair.
	 */
	private int defaultDetailsColumns = 3;
	/**
	 * Loaded lazily on the first getResolvedText call and then reused by this instance.
	 */
	private ADSResourceBundle resourceBundle;
	public static final String INCIDENT_DETAILS = "details"; 
	public static final String INCIDENT_TICKET = "ticket"; 
	public static final String INCIDENT_DATA = "data";
	public static final String EXPORT_TAB = "tab";
	public static final String PARAMS = "params";
	public static final String WIDTH = "width";
	public static final String DETAIL_FIELDS = "detailFields";
	public static final String FULL_DATA = "fullData";
	public static final String TAB_SPACE = "    ";
	/**
	 * Carries across calls on this instance: while zero it is seeded from the adapter's completed
	 * count, then it grows by one per non-empty tab.
	 */
	public long exportedCount = 0;
	
	
	public enum ExportType {
		EVIDENCE, NOTES, ACTIVITY
	}

	/**
	 * Item types other than the three constants fall through and nothing is written.
	 */
	public void handleCustomItemType(com.lowagie.text.Document document, com.lowagie.text.Font font, com.calvodex.ads.fw.common.export.itext.ExportItem item, com.lowagie.text.pdf.PdfWriter writer) throws Exception {

		if (INCIDENT_DETAILS.equals(item.getType())) {
			
			populateIncidentDetails(document, item, defaultDetailsColumns);
		
		} else if (INCIDENT_DATA.equals(item.getType())) {
			
			populateIncidentData(document, item);
		
		} else if (INCIDENT_TICKET.equals(item.getType())) {
			
			populateTicketData(document, item);
		}
	}

	/**
	 * The map is replaced by each EVIDENCE tab, so only the last evidence tab's record pages are
	 * appended by handleFullData after the loop.
	 */
	protected void populateIncidentData(Document document, ExportItem item) throws Exception {
		DataSource dataSource = item.getDataSource();
		JSONObject paramDetails = item.getParams();
		Map<String, ArrayList<PdfPTable>> fullDataTable = new HashMap<String, ArrayList<PdfPTable>>();
		while (dataSource != null && dataSource.hasNext()) {
			JSONObject nextObj = (JSONObject) dataSource.next();
			String tab = nextObj.getString(EXPORT_TAB);
			JSONArray data = nextObj.getJSONArray("data");
			// Tabs with an empty data array get no title or table and do not advance the export
			// counter.
			if (data.length() > 0) {
				// The export id comes from params.details.EXPORT_ID; optLong gives 0 when that key
				// is absent.
				long exportId = item.getParams().optJSONObject("details").optLong("EXPORT_ID");
				if(exportedCount == 0) {
					exportedCount = ObjectFactory.getInstance().getExportAdapter().getCompletedCount(exportId);
				}
				JSONArray paramArr = paramDetails.optJSONArray(PARAMS);
				JSONObject widthObj = paramDetails.optJSONObject(WIDTH);
				
				addTitle(document, getResolvedText(tab));
				
				// Both tables share one widths array so header and value columns line up.
				int[] widths = new int[paramArr.length()];
				PdfPTable headerTable = new PdfPTable(paramArr.length());
				headerTable.setWidthPercentage(100f);
				PdfPTable valueTable = new PdfPTable(paramArr.length());
				valueTable.setWidthPercentage(100f);
				
				for (int j = 0; j < paramArr.length(); j++) {
					String key = paramArr.optString(j);
					widths[j] = getCellWidth(key, widthObj);
					// The first header cell of the EVIDENCE tab is the local destination
					// "profile1", which the incident name link built in addDetailsTable jumps to.
					if (j == 0 && ExportType.EVIDENCE.name().equals(tab)) {
						headerTable.addCell(getCell(8, getResolvedText(key), new Color(255, 255, 255), new Color(53, 68, 76), 0, null, "profile1"));
					} else {
						headerTable.addCell(getCell(8, getResolvedText(key), new Color(255, 255, 255), new Color(53, 68, 76), 0, null));
					}
				}
				headerTable.setWidths(widths);
				// With split-late off, a tall row is split on the current page instead of being
				// pushed whole to the next page.
				headerTable.setSplitLate(false);
				document.add(headerTable);
				valueTable.setWidths(widths);
				for (int i = 0; i < data.length(); i++) {
					JSONObject tabData = data.getJSONObject(i);
					for (int j = 0; j < paramArr.length(); j++) {
						String key = paramArr.optString(j);						
						// Literal tab characters are swapped for four spaces before rendering.
						String value = tabData.optString(key).replaceAll("	", "    ");						
						// Each value cell goes through handleValueExport so a subclass can change
						// per-column rendering; the row index is passed as the count.
						valueTable.addCell(handleValueExport(key, value, tab, tabData, widthObj, i));
					}
				}
				valueTable.setSplitLate(false);
				document.add(valueTable);
				if (ExportType.EVIDENCE.name().equals(tab)) {
					fullDataTable = fillFullData(data, paramDetails, document);
				}
				exportedCount+=1;
				// Progress is persisted after each tab, not once at the end.
				ObjectFactory.getInstance().getExportAdapter().updateExportedEntries(exportId, exportedCount);
			}
		}
		handleFullData(fullDataTable, document);
	}

	/**
	 * Only the first object from the data source is read. Its TICKET_STATUS.integration_data is
	 * itself a JSON string, parsed here; an "error" key switches to a centred message instead of
	 * the table.
	 */
	protected void populateTicketData(Document document, ExportItem item) throws Exception {
		DataSource dataSource = item.getDataSource();
		if (dataSource != null && dataSource.hasNext()) {
			PdfPTable ticketStatusTable = new PdfPTable(4);
			ticketStatusTable.setWidthPercentage(100f);
			// Four relative columns: two label/value pairs per row, labels narrower than values.
			ticketStatusTable.setWidths(new float[] { 82.50f, 148.75f, 82.50f, 148.75f });
			JSONObject ticketData = (JSONObject)dataSource.next();
			JSONObject ticketStatusFullData = ticketData.getJSONObject("TICKET_STATUS");
			JSONObject ticketIntegrationData = new JSONObject(ticketStatusFullData.getString("integration_data"));
			if (!ticketIntegrationData.has("error")) {
				JSONArray ticketDetailsArr = new JSONArray(ticketIntegrationData.optString("details"));
				ticketStatusTable.addCell(getCell(getResolvedText("ads.incident.ticket_tool_name"), new Color(225, 225, 225), 1, new Color(228, 228, 228)));
				// The tool name cell links to the ticket URL as an external anchor; its label key
				// is built from the lower-cased integration_tool, e.g. a tool value "ABC" resolves
				// "ads.incident.ticket.abc".
				ticketStatusTable.addCell(getCell(1, 1, 8, getResolvedText("ads.incident.ticket." + ticketStatusFullData.getString("integration_tool").toLowerCase()), 5, 5, 0, 10, new Color(0, 0, 0), null, null, ticketIntegrationData.getString("url"), null, 1, new Color (228, 228, 228), true));
				for(int ticketObjIndex = 0; ticketObjIndex < ticketDetailsArr.length(); ticketObjIndex++) {
					JSONObject ticketObj = ticketDetailsArr.getJSONObject(ticketObjIndex);
					ticketStatusTable.addCell(getCell(ticketObj.getString("display_key"), new Color(225, 225, 225), 1, new Color(228, 228, 228)));
					// the last three details take the rest of the row
					if(ticketObjIndex >= ticketDetailsArr.length() - 3) { 
						ticketStatusTable.addCell(getCell(1, 3, 8, ticketObj.getString("value"), 10, 5, 5, 5, new Color(0, 0, 0), null, null, null, null, 1, new Color (228, 228, 228)));
					} else {
						ticketStatusTable.addCell(getCell(ticketObj.getString("value"), 1, new Color (228, 228, 228)));
					}
				}
				document.add(ticketStatusTable);
			} else {
				JSONObject ticketErrorObj = new JSONObject(ticketIntegrationData.getString("error"));
				// Falls back to the "ads.export.noData" key when the error object has no
				// display_key.
				String ticketErrorMsg = i18nText(ticketErrorObj.optString("display_key", "ads.export.noData"));
				fillNoDataMsg(document, ticketErrorMsg);
			}
		}
	}
	
	/**
	 * Sets size 20 and a red colour on the font returned by getFont before using it.
	 */
	private void fillNoDataMsg(Document document, String message) throws Exception {
		Font font = getFont();
		font.setSize(20f);
		font.setColor(new Color(199,7,7));
		Paragraph paragraph = new Paragraph("\n\n" + message + "\n\n", font); 
		paragraph.setAlignment(Element.ALIGN_CENTER);
		document.add(paragraph);
	}

	/**
	 * Builds one two-column label/value table per record from the detailFields list; the tables
	 * are only collected here and written later by handleFullData.
	 */
	protected Map<String, ArrayList<PdfPTable>> fillFullData(JSONArray data, JSONObject paramDetails, Document document) throws Exception{
		PdfPTable table;
		ArrayList<PdfPTable> fullDataTable = new ArrayList<PdfPTable>();
		for (int i = 0; i < data.length(); i++) {
			table = new PdfPTable(2);
			table.setWidthPercentage(100f);
			table.setWidths(new float[] { 147.5f, 345f });
			JSONObject tabData = data.getJSONObject(i);
			JSONArray params = paramDetails.optJSONArray(DETAIL_FIELDS);
			for (int j = 0; j < params.length(); j++) {
				String key = params.optString(j);
				String value = tabData.optString(key).replaceAll("	", "    ");
				// Only the first label cell of each record is marked as a local destination named
				// by its INCIDENT_UUID, giving internal links a target on that record's page.
				table.addCell(getCell(getResolvedText(key), 1, new Color(228, 228, 228), j == 0 ? tabData.optString("INCIDENT_UUID") : null));
				table.addCell(getCell(value, 1, new Color(228, 228, 228)));
			}
			table.setSplitLate(false);
			fullDataTable.add(table);
		}
		Map <String, ArrayList<PdfPTable>> result = new HashMap<String, ArrayList<PdfPTable>>();
		result.put(FULL_DATA, fullDataTable);
		return result;
	}
	
	/**
	 * Each collected table starts a new page with a numbered heading, counting 1, 2, 3 in list
	 * order.
	 */
	protected void handleFullData(Map<String, ArrayList<PdfPTable>> fullDataTable, Document document) throws Exception {
		int detailCount = 1;
		ArrayList<PdfPTable> fullData = fullDataTable.get(FULL_DATA);
		// No map entry means no EVIDENCE tab had data, so nothing is added.
		if (fullData == null) {
			return;
		}
		for(PdfPTable table : fullData) {
			document.newPage();
			addTitle(document, getResolvedText("ads.incident.export.alert_heading") + " " + detailCount++);
			document.add(table);
		}
	}

	/**
	 * Keys come in the order of INCIDENT_KEY_LIST; keys absent from the data object are skipped.
	 * Present keys are flushed in groups of columnLength, e.g. with 3 and seven present keys the
	 * grids hold 3, 3 and 1 keys.
	 */
	protected void populateIncidentDetails(Document document, ExportItem item, int columnLength) throws Exception {
		DataSource dataSource = item.getDataSource();
		while (dataSource != null && dataSource.hasNext()) {
			JSONObject data = (JSONObject) dataSource.next();
			JSONArray keyList = data.optJSONArray("INCIDENT_KEY_LIST");
			List<String> keys = new ArrayList<String>();
			for (int i = 0; i < keyList.length(); i++) {
				String key = keyList.optString(i);
				if (data.has(key)) {
					keys.add(key);
					if(keys.size() % columnLength == 0) {
						addDetailsTable(document, keys, data);
						keys = new ArrayList<String>();
					}
				}
			}
			// Writes the final partial group left over after the loop.
			if (!keys.isEmpty()) {
				addDetailsTable(document, keys, data);
			}
		}
	}

	protected void addDetailsTable(Document document, List<String> keys, JSONObject data) throws Exception {
		// Integer division gives equal relative widths: three keys get 33 each, one key gets 100;
		// PdfPTable scales them to the full width anyway.
		int width = 100 / keys.size();
		int[] widths = new int[keys.size()];
		Arrays.fill(widths, width);
		PdfPTable headerTable = new PdfPTable(keys.size());
		headerTable.setWidthPercentage(100f);
		headerTable.setWidths(widths);
		PdfPTable valueTable = new PdfPTable(keys.size());
		valueTable.setWidthPercentage(100f);
		valueTable.setWidths(widths);

		for (String key : keys) {
			headerTable.addCell(getCell(9, getResolvedText(key), 15f, 5f, 0f, 2f, new Color(102, 102, 102), new Color(243, 245, 249), 0, null));
			// The incident name value is drawn as an internal link to "profile1" whose visible
			// text is the name itself, passed as linkText while the cell text stays empty.
			if (key.equals("ads.incident.name")) {
				valueTable.addCell(getCell(1, 1, 9, "", 15f, 5f, 0f, 10f, new Color(0, 0, 0), new Color(243, 245, 249), "profile1", null, data.optString(key), 0, null));
			} else {
				valueTable.addCell(getCell(9, data.optString(key), 15f, 5f, 0f, 10f, new Color(0, 0, 0), new Color(243, 245, 249), 0, null));
			}
		}
		// Pads any unfilled row so the partial table is still rendered.
		headerTable.completeRow();
		headerTable.setSplitLate(false);
		valueTable.completeRow();
		valueTable.setSplitLate(false);
		document.add(headerTable);
		document.add(valueTable);
	}

	protected PdfPCell getCell(String text) throws Exception {
		return getCell(8, text, new Color(0, 0, 0));
	}
	
	protected PdfPCell getCell(String text, Color bgColor) throws Exception {
		return getCell(8, text, new Color(0, 0, 0), bgColor);
	}
	
	protected PdfPCell getCell(String text, int border, Color borderColor) throws Exception {
		return getCell(text, null, border, borderColor);
	}
	
	/**
	 * A non-null destination marks the cell text as a named local destination.
	 */
	protected PdfPCell getCell(String text, int border, Color borderColor, String destination) throws Exception {
		return getCell(1, 1, 8, text, 5, 5, 0, 10, new Color(0, 0, 0), null, null, destination, null, border, borderColor);
	}
	
	protected PdfPCell getCell(String text, Color bgColor, int border, Color borderColor) throws Exception {
		return getCell(1, 1, 8, text, 5, 5, 0, 10, new Color(0, 0, 0), bgColor, null, null, null, border, borderColor);
	}
	
	/**
	 * The overloads below fill defaults before delegating: one row and column, left/right padding
	 * 5, top 0, bottom 10, border flag 1 and no link.
	 */
	protected PdfPCell getCell(int fontSize, String text, Color fontColor, Color bgColor, int border, Color borderColor) throws Exception {
		return getCell(1, 1, fontSize, text, 5, 5, 0, 10, fontColor, bgColor, null, null, null, border, borderColor);
	}
	
	protected PdfPCell getCell(int fontSize, String text, Color fontColor, Color bgColor, int border, Color borderColor, String destination) throws Exception {
		return getCell(1, 1, fontSize, text, 5, 5, 0, 10, fontColor, bgColor, null, destination, null, border, borderColor);
	}
	
	protected PdfPCell getCell(int fontSize, String text, Color fontColor) throws Exception {
		return getCell(fontSize, text, 5f, 5f, 0f, 10f, fontColor);
	}
	
	protected PdfPCell getCell(int fontSize, String text, Color fontColor, Color bgColor) throws Exception {
		return getCell(fontSize, text, 5f, 5f, 0f, 10f, fontColor, bgColor);
	}
	
	protected PdfPCell getCell(int fontSize, String text, float leftPadding, float rightPadding, float topPadding, float bottomPadding, Color fontColor) throws Exception {
		return getCell(fontSize, text, leftPadding, rightPadding, topPadding, bottomPadding, fontColor, null, null, null, null);
	}
	
	protected PdfPCell getCell(int fontSize, String text, float leftPadding, float rightPadding, float topPadding, float bottomPadding, Color fontColor, Color bgColor) throws Exception {
		return getCell(fontSize, text, leftPadding, rightPadding, topPadding, bottomPadding, fontColor, bgColor, null, null, null);
	}
	
	protected PdfPCell getCell(int fontSize, String text, float leftPadding, float rightPadding, float topPadding, float bottomPadding, Color fontColor, Color bgColor, int border, Color borderColor) throws Exception {
		return getCell(1, 1, fontSize, text, leftPadding, rightPadding, topPadding, bottomPadding, fontColor, bgColor, null, null, null, border, borderColor);
	}
	
	protected PdfPCell getCell(int fontSize, String text, float leftPadding, float rightPadding, float topPadding, float bottomPadding, Color fontColor, Color bgColor, String source, String destination, String linkText) throws Exception {
		return getCell(1, 1, fontSize, text, leftPadding, rightPadding, topPadding, bottomPadding, fontColor, bgColor, source, destination, linkText);
	}
		
	protected PdfPCell getCell(int rowSpan, int colSpan, int fontSize, String text, float leftPadding, float rightPadding, float topPadding, float bottomPadding, Color fontColor, Color bgColor, String source, String destination, String linkText) throws Exception {
		return getCell(rowSpan, colSpan, fontSize, text, leftPadding, rightPadding, topPadding, bottomPadding, fontColor, bgColor, source, destination, linkText, 1, null);
	}
	
	protected PdfPCell getCell(int rowSpan, int colSpan, int fontSize, String text, float leftPadding, float rightPadding, float topPadding, float bottomPadding, Color fontColor, Color bgColor, String source, String destination, String linkText, int border, Color borderColor) throws Exception {
		return getCell(rowSpan, colSpan, fontSize, text, leftPadding, rightPadding, topPadding, bottomPadding, fontColor, bgColor, source, destination, linkText, border, borderColor, false);
	}
	
	/**
	 * Border 0 removes all borders; any other value keeps the default border. Link handling is
	 * chosen in this order: external URL when isExternalLink is true and a destination is given,
	 * then a local goto when source is set, then a local destination, else plain text. Links are
	 * drawn in blue.
	 */
	protected PdfPCell getCell(int rowSpan, int colSpan, int fontSize, String text, float leftPadding, float rightPadding, float topPadding, float bottomPadding, Color fontColor, Color bgColor, String source, String destination, String linkText, int border, Color borderColor, Boolean isExternalLink) throws Exception {
		PdfPCell cell = new PdfPCell();
		cell.setRowspan(rowSpan);
		cell.setColspan(colSpan);
		FontSelector fs = getFontSelector(fontSize, fontColor);
		// Also sets size and colour on the inherited font field, so later users of that field see
		// the last cell's settings.
		font.setSize(fontSize);
		font.setColor(fontColor);
		cell.setPaddingLeft(leftPadding);
		cell.setPaddingRight(rightPadding);
		cell.setPaddingTop(topPadding);
		cell.setPaddingBottom(bottomPadding);
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		if(border == 0) {
			cell.setBorder(Rectangle.NO_BORDER);
		}
		if (bgColor != null) {
			cell.setBackgroundColor(bgColor);
		}
		if(borderColor != null) {
			cell.setBorderColor(borderColor);
		}
		// Leading is fixed at 1 plus 1.5 times the font size.
		cell.setLeading(1, 1.5f);
		Paragraph detail = new Paragraph();
		if(isExternalLink && destination != null) {
			fs = getFontSelector(fontSize, new Color(20, 135, 182));
			for (Object element : fs.process(text).getChunks()) {
				Chunk ch = (Chunk) element;
				ch.setAnchor(destination);
				detail.add(ch);
			}
		} else if(source != null || destination != null) {
			if(source != null) {
				fs = getFontSelector(fontSize, new Color(20, 135, 182));
				// With a source but no link text the cell shows four spaces followed by "#Details"
				// instead of its text.
				if(linkText == null) {
					linkText = TAB_SPACE + "#Details";
				}
				text = linkText;
			}
			for (Object element : fs.process(text).getChunks()) {
				Chunk ch = (Chunk) element;
				if(source != null) {
					ch.setLocalGoto(source);
				} else {
					ch.setLocalDestination(destination);
				}
				detail.add(ch);
			}
		} else {
			detail.add(fs.process(text));
		}
		cell.addElement(detail);
		return cell;
	}
	
	/**
	 * Default rendering ignores every argument but the value; subclasses may override it to use
	 * the key, tab, row data, widths or row index.
	 */
	protected PdfPCell handleValueExport(String key, String value, String tab, JSONObject tabData, JSONObject widthObj, int count) throws Exception {
		return getCell(value, 1, new Color(228, 228, 228));
	}
	
	/**
	 * Heading is a borderless single-cell table with 30 top padding to separate it from preceding
	 * content.
	 */
	public void addTitle(Document document, String title) throws Exception {
		PdfPTable headTable = new PdfPTable(1);
		headTable.setWidthPercentage(100f);
		headTable.setWidths(new int[] {100});
		headTable.addCell(getCell(9, title, 15f, 5f, 30f, 10f, new Color(0, 0, 0), null, 0, null));
		headTable.completeRow();
		document.add(headTable);
	}
	
	protected String getResolvedText(String text) throws Exception {
		if(resourceBundle == null) {
		    resourceBundle = I18N.getInstance().getBundle();
		}
		return resourceBundle.getString(text);
	}
	
	/**
	 * Returns 100 when no width object is given. When one is given, each key must map to an
	 * integer string, or parseInt throws NumberFormatException.
	 */
	protected int getCellWidth(String key, JSONObject widthObj) {
		int width = 100;
		if(widthObj != null) {
			 width = Integer.parseInt(widthObj.optString(key));
		}
		return width;
	}
}
