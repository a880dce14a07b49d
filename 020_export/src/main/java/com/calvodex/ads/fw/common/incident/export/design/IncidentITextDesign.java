/*
 * Renders incident exports into an iText PDF. A "details" item becomes rows of key/value summary
 * tables, and a "data" item becomes one titled header-plus-values table for each non-empty tab its
 * data source yields. The incident name in the summary links to the destination "profile1", which
 * the evidence tab's header table carries. Each evidence row also gets its own detail table,
 * anchored by its INCIDENT_UUID and printed on a separate page after all tabs. After each rendered
 * tab, the running exportedCount is pushed to the export adapter.
 */
package com.calvodex.ads.fw.common.incident.export.design;

import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.pdf.action.PdfAction;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.element.AreaBreak;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Link;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.property.AreaBreakType;
import com.itextpdf.layout.property.HorizontalAlignment;
import com.itextpdf.layout.property.UnitValue;
import com.itextpdf.layout.property.VerticalAlignment;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;
import com.calvodex.ads.fw.common.export.itext.design.DefaultITextDesign;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncidentITextDesign extends DefaultITextDesign {

  // Export Type constants
  public enum ExportType {
    EVIDENCE, NOTES, ACTIVITY
  }

  // Constants
  public static final String INCIDENT_DETAILS = "details";
  public static final String INCIDENT_DATA = "data";
  public static final String EXPORT_TAB = "tab";
  public static final String PARAMS = "params";
  public static final String WIDTH = "width";

  public static final String DETAIL_FIELDS = "detailFields";
  public static final String FULL_DATA = "fullData";

  public static final String TAB_SPACE = "    "; // Four spaces

  // iText property key 17 holds a named destination
  private static final int DESTINATION_PROPERTY = 17;

  /**
   * Number of key columns per summary table row, used by handleCustomItemType.
   */
  private int defaultDetailsColumns = 3;
  /**
   * Counts non-empty tabs rendered by this instance; the running total, not a per-item count, is
   * reported to the export adapter.
   */
  public int exportedCount = 0;

  private ADSResourceBundle resourceBundle;

  /**
   * Loads the bundle from I18N on first use and then reuses it for every later key lookup.
   */
  protected String getResolvedText(String text) throws Exception {
    if (this.resourceBundle == null) {
      this.resourceBundle = I18N.getInstance().getBundle();
    }
    return this.resourceBundle.getString(text);
  }

  @Override
  public void handleCustomItemType(Document document, PdfFont font, ExportItem exportItem) throws Exception {
    // Item types other than these two fall through and produce no output here.
    if (INCIDENT_DETAILS.equals(exportItem.getType())) {
      populateIndicentDetails(document, font, exportItem, this.defaultDetailsColumns);
    } else if (INCIDENT_DATA.equals(exportItem.getType())) {
      populateIncidentData(document, font, exportItem);
    }
  }

  protected void populateIncidentData(Document document, PdfFont font, ExportItem exportItem) throws Exception {

    DataSource dataSource = exportItem.getDataSource();
    JSONObject paramDetails = exportItem.getParams();
    Map<String, ArrayList<Table>> fullDataTable = new HashMap<String, ArrayList<Table>>();

    // Each source entry describes one tab, with its name under "tab" and its rows under "data".
    // Tabs with no rows produce no output and do not count as exported.
    while (dataSource != null && dataSource.hasNext()) {
      JSONObject nextObj = (JSONObject) dataSource.next();

      String tab = nextObj.getString(EXPORT_TAB);
      JSONArray data = nextObj.getJSONArray("data");

      if (data.length() > 0) {
        JSONArray paramArr = paramDetails.optJSONArray(PARAMS);
        JSONObject widthObj = paramDetails.optJSONObject(WIDTH);

        addTitle(document, getResolvedText(tab));

        // Both tables take their column order from the "params" array, so header cell j lines up
        // with value cell j of each row; headers are white 8pt text on the dark background.
        Table headerTable = new Table(paramArr.length()).setFont(font).setBackgroundColor(new DeviceRgb(53, 68, 76)).useAllAvailableWidth();
        Table valueTable = new Table(paramArr.length()).setFont(font).useAllAvailableWidth();

        JSONObject tabData;
        String key;
        String value;
        for (int j = 0; j < paramArr.length(); j++) {
          key = paramArr.optString(j);
          headerTable.addCell(getCell(8, getResolvedText(key), getCellWidth(key, widthObj), new DeviceRgb(255, 255, 255)));
        }

        // Marks the evidence header as the jump target of the incident-name link built in
        // addDetailsTable.
        if (ExportType.EVIDENCE.name().equals(tab)) {
          headerTable.setProperty(DESTINATION_PROPERTY, "profile1");
        }
        document.add(headerTable);

        for (int i = 0; i < data.length(); i++) {
          tabData = data.getJSONObject(i);
          for (int j = 0; j < paramArr.length(); j++) {
            key = paramArr.optString(j);
            // Tabs are widened to four spaces before rendering, and a key missing from the row
            // yields an empty cell.
            value = tabData.optString(key).replaceAll("\t", TAB_SPACE);
            valueTable.addCell(this.handleValueExport(key, value, tab, tabData, widthObj, i));
          }
        }

        document.add(valueTable);

        if (ExportType.EVIDENCE.name().equals(tab)) {
          // Detail tables are built here but added only after every tab, so they follow the whole
          // tab listing.
          fullDataTable = fillFullData(data, paramDetails, document);
        }

        exportedCount = exportedCount + 1;
        // The export id is read from the caller's params under "details" as EXPORT_ID, and the
        // adapter receives the cumulative count after each tab.
        long exportId = exportItem.getParams().optJSONObject("details").optLong("EXPORT_ID");
        ObjectFactory.getInstance().getExportAdapter().updateExportedEntries(exportId, exportedCount);
      }
    }
    // Runs even when no evidence tab was seen; handleFullData then finds no entry and adds
    // nothing.
    this.handleFullData(fullDataTable, document);
  }

  protected Map<String, ArrayList<Table>> fillFullData(JSONArray data, JSONObject paramDetails, Document document) throws Exception {
    JSONObject tabData;
    String key, value;

    ArrayList<Table> fullDataTable = new ArrayList<Table>();

    // Builds one two-column table per evidence row, with the resolved field label at 147.5pt and
    // the value at 345pt for each key in DETAIL_FIELDS.
    for (int i = 0; i < data.length(); i++) {
      Table table = new Table(2).setFont(this.getFont()).useAllAvailableWidth();
      tabData = data.getJSONObject(i);
      // The row's INCIDENT_UUID becomes the table's named destination, so a link can target that
      // row's detail page.
      table.setProperty(DESTINATION_PROPERTY, tabData.optString("INCIDENT_UUID"));
      JSONArray params = paramDetails.optJSONArray(DETAIL_FIELDS);
      for (int j = 0; j < params.length(); j++) {
        key = params.optString(j);
        value = tabData.optString(key).replaceAll("\t", TAB_SPACE);
        table.addCell((Cell) this.getCell(this.getResolvedText(key), UnitValue.createPointValue(147.5f)).setBorder(new SolidBorder(new DeviceRgb(228, 228, 228), 1f)));
        table.addCell((Cell) this.getCell(value, UnitValue.createPointValue(345f)).setBorder(new SolidBorder(new DeviceRgb(228, 228, 228), 1f)));
      }
      fullDataTable.add(table);
    }
    Map<String, ArrayList<Table>> result = new HashMap<String, ArrayList<Table>>();
    result.put(FULL_DATA, fullDataTable);
    return result;
  }

  protected void handleFullData(Map<String, ArrayList<Table>> fullDataTable, Document document) throws Exception {

    int detailCount = 1;
    ArrayList<Table> fullData = fullDataTable.get(FULL_DATA);
    // No evidence tab was exported
    if (fullData == null) {
      return;
    }
    // Each detail table starts on a new page under a heading numbered from 1; for example, the
    // third table gets the resolved heading followed by " 3".
    for (Table table : fullData) {
      document.add(new AreaBreak(AreaBreakType.NEXT_PAGE));
      this.addTitle(document, this.getResolvedText("ads.incident.export.alert_heading") + " " + detailCount++);
      document.add(table);
    }
  }

  protected void populateIndicentDetails(Document document, PdfFont font, ExportItem exportItem, int columnLength) throws Exception {
    DataSource dataSource = exportItem.getDataSource();

    while (dataSource != null && dataSource.hasNext()) {
      JSONObject data = (JSONObject) dataSource.next();
      JSONArray keyList = data.optJSONArray("INCIDENT_KEY_LIST");

      List<String> keys = new ArrayList<String>();

      String key;
      for (int i = 0; i < keyList.length(); i++) {
        key = keyList.optString(i);
        keys.add(key);

        // Keys are flushed into a table whenever the batch reaches columnLength. For example, 7
        // keys with 3 columns give tables of 3 and 3, and the leftover 1 is added after the loop.
        if (keys.size() % columnLength == 0) {
          addDetailsTable(document, keys, data, font);
          keys = new ArrayList<String>();
        }
      }

      if (!keys.isEmpty()) {
        addDetailsTable(document, keys, data, font);
      }
    }
  }

  protected void addDetailsTable(Document document, List<String> keys, JSONObject data, PdfFont font) throws Exception {
    Table headerTable = new Table(keys.size()).setFont(font).setBackgroundColor(new DeviceRgb(243, 245, 249));
    Table valueTable = new Table(keys.size()).setFont(font).setBackgroundColor(new DeviceRgb(243, 245, 249));

    // Splits a 522.5pt row evenly after subtracting each cell's 15 + 5 horizontal padding; with 3
    // keys that is (522.5 - 60) / 3, about 154.17pt per cell.
    float width = (522.5f - (20 * keys.size())) / keys.size();

    for (String key : keys) {
      headerTable.addCell(getCell(8, getResolvedText(key), UnitValue.createPointValue(width), 15, 5, 10, 0, new DeviceRgb(102, 102, 102)));
      // The incident name is shown as link text pointing to "profile1" instead of as plain cell
      // text.
      if (key.equals("ads.incident.name")) {
        valueTable.addCell(getCell(9, "", UnitValue.createPointValue(width), 15, 5, 0, 10, new DeviceRgb(0, 0, 0), "profile1", null, data.optString(key)));
      } else {
        valueTable.addCell(getCell(9, data.optString(key), UnitValue.createPointValue(width), 15, 5, 0, 10, new DeviceRgb(0, 0, 0)));
      }
    }

    document.add(headerTable);
    document.add(valueTable);
  }

  /**
   * The overloads fill in defaults step by step: 8pt black text, padding of 10 on the left and 5
   * elsewhere, no link, and a span of one row and one column.
   */
  protected Cell getCell(String text, UnitValue width) {
    return this.getCell(8, text, width, new DeviceRgb(0, 0, 0));
  }

  protected Cell getCell(int fontSize, String text, UnitValue width, DeviceRgb fontColor) {
    return this.getCell(fontSize, text, width, 10, 5, 5, 5, fontColor);
  }

  protected Cell getCell(int fontSize, String text, UnitValue width, float leftPadding, float rightPadding, float topPadding, float bottomPadding, DeviceRgb fontColor) {
    return this.getCell(fontSize, text, width, leftPadding, rightPadding, topPadding, bottomPadding, fontColor, null, null, null);
  }

  protected Cell getCell(int fontSize, String text, UnitValue width, float leftPadding, float rightPadding, float topPadding, float bottomPadding, DeviceRgb fontColor, String source, String destination, String linkText) {
    return this.getCell(1, 1, fontSize, text, width, leftPadding, rightPadding, topPadding, bottomPadding, fontColor, source, destination, linkText);
  }

  protected Cell getCell(int rowSpan, int colSpan, int fontSize, String text, UnitValue width, float leftPadding, float rightPadding, float topPadding, float bottomPadding, DeviceRgb fontColor, String source, String destination, String linkText) {
    Cell cell = new Cell(rowSpan, colSpan);

    cell.setFontSize(fontSize);
    cell.setPaddingLeft(leftPadding);
    cell.setPaddingRight(rightPadding);
    cell.setPaddingTop(topPadding);
    cell.setPaddingBottom(bottomPadding);
    cell.setFontColor(fontColor);
    cell.setHorizontalAlignment(HorizontalAlignment.LEFT);
    cell.setVerticalAlignment(VerticalAlignment.MIDDLE);
    // Equal minimum and maximum widths fix the cell at exactly the given width.
    cell.setMinWidth(width);
    cell.setMaxWidth(width);
    cell.setBorder(Border.NO_BORDER);

    Paragraph paragraph = new Paragraph(text);
    // A source adds a clickable GoTo link after the text, whose label defaults to four spaces plus
    // "#Details". A destination is applied only when no source is given.
    if (source != null) {
      if (linkText == null)
        linkText = TAB_SPACE + "#Details";
      Link link = new Link(linkText, PdfAction.createGoTo(source));
      paragraph.add(link.setFontColor(new DeviceRgb(20, 135, 182)));
    } else if (destination != null) {
      paragraph.setProperty(DESTINATION_PROPERTY, destination);
    }

    cell.add(paragraph);
    return cell;
  }

  protected Cell handleValueExport(String key, String value, String tab, JSONObject tabData, JSONObject widthObj, int count) throws Exception {
    // Builds the cell for one value of a tab row, with a light gray 1pt border; the extra
    // arguments are not used here but are available to overrides.
    return (Cell) this.getCell(value, getCellWidth(key, widthObj)).setBorder(new SolidBorder(new DeviceRgb(228, 228, 228), 1f));
  }

  @Override
  public void addTitle(Document document, String title) {
    // A one-cell, full-width table with 30pt top padding separates each section title from the
    // content above it.
    Table table = new Table(1).useAllAvailableWidth().setFont(this.getFont());
    table.setWidth(UnitValue.createPercentValue(100f));
    table.addCell(getCell(9, title, UnitValue.createPercentValue(100f), 15, 5, 30, 5, new DeviceRgb(0, 0, 0)));
    document.add(table);
  }

  protected UnitValue getCellWidth(String key, JSONObject widthObj) {
    // Defaults to 100pt when no width map is given; when a map is present, it must hold a parsable
    // number for every key passed in.
    float width = 100;
    if (widthObj != null) {
      width = Float.parseFloat(widthObj.optString(key));
    }
    return UnitValue.createPointValue(width);
  }
}
