/*
 * Builds an HTML export page as strings written straight to an output stream: a head with the
 * report title and a stylesheet read from a file, then an outer layout table holding a bordered
 * info table with a title banner and key/value index rows. The title, index markup, style text and
 * scratch attribute string are static and shared by every instance, so the methods that change
 * them lock on the class. writeStyleAndIndexParams opens the page, and closeHTML closes exactly
 * the tags it leaves open, so the two bracket all rows written in between.
 */
package com.calvodex.ads.fw.common.export.html.design;

import com.adventnet.iam.xss.IAMEncoder;
import com.calvodex.ads.fw.common.export.ExportData;
import com.calvodex.ads.fw.common.export.ExportHandler;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.util.ExportUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultHTMLExportDesign implements HTMLDesign {
	
	/**
	 * Name of the boolean entry in params that turns header translation on or off; when it is
	 * absent, setHeaders translates.
	 */
	public static final String PARAM_I18N_TABLE_HEADERS = "i18nTableHeaders";
	/**
	 * Report name, HTML-encoded in setIndexParams and written into both the page title and the
	 * banner cell.
	 */
	private static String title = "";
	/**
	 * Markup of the key/value index table; rebuilt from scratch on each setIndexParams call and
	 * shared by all instances.
	 */
	private static String indexPage = "";
    static Map<String, String> attributes = new HashMap<String, String>();
    /**
     * Stylesheet text loaded by writeStyleFromFile and placed inside the style element.
     */
    static String style;

	protected static final String INFO_TABLE_COLUMN_CLASS = "info-table-column";
	protected static final String TABLE_SM_CLASS = "table-sm";
	protected static final String INFO_TABLE_CLASS = "info-table";
	protected static final String TABLE_CLASS = "table";
	protected static final String BORDER_1 = "border_1";
	protected static final String BG_1 = "bg_1";
	protected static final String TABLE = "table";
	protected static final String TR = "tr";
	protected static final String TD = "td";
	protected static final String TH = "th";
	protected static final String THEAD = "thead";
	protected static final String TBODY = "tbody";

	protected static final String TITLE = "title";
	protected static final String HTML = "html";
	protected static final String HEAD = "head";
	protected static final String BODY = "body";


	protected static final String STYLE = "style";
	protected static final String HEIGHT = "height";
	protected static final String WIDTH = "width";
	protected static final String CLASS = "class";
	protected static final String COLSPAN = "colspan";

    /**
     * Taken from the first ExportData passed to writeStyleAndIndexParams and reused for every
     * later export, even one that reports another path.
     */
    protected static String stylesPath = null;

	@Override
	public String openTag(String tagName, String attribute) {
		return String.format("<%s %s>", tagName, attribute);
	}

	@Override
	public String openTag(String tagName) {
		return String.format("<%s>", tagName);
	}

	@Override
	public String closeTag(String tagName) {
		return String.format("</%s>", tagName);
	}

	@Override
	public String getWrappedContent(String tag, String content) {
		return String.format("<%s>%s</%s>", tag, content, tag);
	}

	@Override
	public String getWrappedContent(String tag, String content, String attributes) {
		return String.format("<%s %s>%s</%s>", tag, attributes, content, tag);
	}

	@Override
	public String setHeaders(JSONObject params, JSONObject tableHeaders, String trAttribute, String thAttribute) throws Exception {

		String headerValue = String.format("<tr %s>", trAttribute);
		// Columns come from keys "1", "2", ... up to the entry count, so headers must be numbered
		// from 1 without gaps; a missing number gives an empty key here.
		for (int i = 1; i <= tableHeaders.length(); i++) {
			String key = tableHeaders.optString(String.valueOf(i));
			String text = key;
			// Translation is on by default, and the key is upper-cased first, e.g. "name" is
			// looked up as "NAME"; the text is HTML-encoded either way.
			if(params.optBoolean(PARAM_I18N_TABLE_HEADERS, true)) {
				text = ExportHandler.i18nText(key.toUpperCase());
			}
			headerValue += "<th "+ thAttribute +">"+ IAMEncoder.encodeHTML(text) +"</th>";
		}
		headerValue += "</tr>";
		return headerValue;
	}

	@Override
	public String setTableRowData(JSONObject tableHeaders, JSONObject tableData, String trAttribute, String tdAttribute, JSONObject params) throws Exception {
		StringBuilder tableRowValuesBuilder = new StringBuilder();
		tableRowValuesBuilder.append("<tr ").append(trAttribute).append(">");
		for (int i = 1; i <= tableHeaders.length(); i++) {
			// Unlike setHeaders, getString throws when a numbered key is missing; each header name
			// then picks the matching field of tableData, and an absent field gives an empty cell.
			String headerValue = tableHeaders.getString(String.valueOf(i));
			String dataValue = tableData.optString(headerValue);
			String encodedDataValue = IAMEncoder.encodeHTML(dataValue);

			tableRowValuesBuilder.append("<td").append(tdAttribute).append(">").append(encodedDataValue).append("</td>");
		}
		tableRowValuesBuilder.append("</tr>");
		return tableRowValuesBuilder.toString();
	}

	@Override
	public String completeTable(String tableContent, String tableAttributes) {
		return String.format("<table %s>%s</table>", tableAttributes, tableContent);
	}

	@Override
	public String completeTable(String tableContent) {
		return String.format("<table>%s</table>", tableContent);
	}

	@Override
	public String fillWithNoData(String attribute, ExportItem exportItem) throws Exception {
		String noDataMsg = ExportUtil.getExportNoDataMessage(exportItem);
		// The message comes from ExportUtil for this item and is HTML-encoded.
		return String.format("<p %s>%s</p><br>", attribute, IAMEncoder.encodeHTML(noDataMsg));
	}

	@Override
	public String getCloseTableTag() {
		return closeTag(TABLE) + closeTag(TD) + closeTag(TD);
	}

	@Override
	public String getOpenTableTag(String tableAttributes) {
		return openTag(TABLE, tableAttributes);
	}

	@Override
	public boolean shouldRenderHeaders() {
		// Returns true, so header rows are rendered with this design.
		return true;
	}

	/**
	 * Scratch attribute string built up by getAttribute and reset to empty after each use; because
	 * it is static, the methods that touch it lock on the class.
	 */
	protected static String attribute = "";

	@Override
	public void writeStyleAndIndexParams(OutputStream outputStream, JSONObject indexParams, ExportData export) throws IOException {
		// Locks the class because title, indexPage, style, stylesPath and attribute are static and
		// would interleave between concurrent exports.
		synchronized (DefaultHTMLExportDesign.class) {
        stylesPath = stylesPath == null ? export.getStylesPath() : stylesPath;
        // Reloads the stylesheet on every call, so changes to the file appear in the next export.
        writeStyleFromFile(stylesPath);
		// setIndexParams takes the same class lock again; Java monitors are reentrant, so this
		// does not block.
		setIndexParams(indexParams);
		StringBuilder html = new StringBuilder("");
		html.append(openTag("!DOCTYPE html"));
		html.append(openTag(HTML));
		html.append(openTag(HEAD));
		html.append(getWrappedContent(TITLE, title));
		html.append(getWrappedContent(STYLE, style));
		html.append(closeTag(HEAD));
		html.append(openTag(BODY));

		// E.g. the two calls give ` class="table" width="100%"`, producing `<table  class="table"
		// width="100%">`.
		attribute = getAttribute(attribute, CLASS, TABLE);
		attribute = getAttribute(attribute, WIDTH, "100%");
		html.append(openTag(TABLE, attribute));
		// Cleared so the next getAttribute call does not carry the outer table's class and width.
		attribute = "";
		html.append(openTag(TR));
		html.append(openTag(TD));
		html.append(closeTag(TD));
		// This 800-wide bordered cell holds the info table and everything written until closeHTML.
		attribute = getAttribute(attribute, WIDTH, "800");
		attribute = getAttribute(attribute, CLASS, BORDER_1);
		html.append(openTag(TD, attribute));
		attribute = "";

		attribute = getAttribute(attribute, CLASS, INFO_TABLE_CLASS + " " + TABLE_CLASS);
		html.append(openTag(TABLE, attribute));
		attribute = "";
		html.append(openTag(TR));
		attribute = getAttribute(attribute, COLSPAN, "2");
		attribute = getAttribute(attribute, HEIGHT, "0");
		html.append(openTag(TD, attribute));

		html.append(closeTag(TD));
		html.append(closeTag(TR));
		attribute = getAttribute(attribute, "valign", "middle");
		html.append(openTag(TR, attribute));
		attribute = "";

		attribute = getAttribute(attribute, CLASS, BG_1);
		attribute = getAttribute(attribute, HEIGHT, "20");
		// Banner cell showing the already encoded report name.
		html.append(openTag(TD, attribute) + title + closeTag(TD));

		attribute = "";

		html.append(closeTag(TR));

		html.append(getWrappedContent(TR, getWrappedContent(TD, "")));

		html.append(openTag(TR));
		attribute = getAttribute(attribute, COLSPAN, "2");
		html.append(openTag(TD, attribute));
		attribute = "";
		// The index table built by setIndexParams, spanning both columns.
		html.append(indexPage);
		html.append(closeTag(TD));
		html.append(closeTag(TR));

		html.append(openTag(TR));
		attribute = getAttribute(attribute, COLSPAN, "2");
		attribute = getAttribute(attribute, HEIGHT, "10");
		html.append(openTag(TD, attribute));
		attribute = "";
		html.append(closeTag(TD));
		html.append(closeTag(TR));
		// getBytes uses the platform default charset.
		outputStream.write(html.toString().getBytes());
		}
	}

	@Override
	public void closeHTML(OutputStream outputStream) throws IOException {
		// Closes, in order, the info table, the bordered cell, an empty trailing cell, the row,
		// the outer table, body and html.
		StringBuilder html = new StringBuilder("");
		html.append(closeTag(TABLE));
		html.append(closeTag(TD));
		html.append(getWrappedContent(TD, ""));
		html.append(closeTag(TR));
		html.append(closeTag(TABLE));
		html.append(closeTag(BODY));
		html.append(closeTag(HTML));
		outputStream.write(html.toString().getBytes());
	}

	@Override
	public void writeTitle(OutputStream outputStream, String title) throws IOException {
		StringBuilder html = new StringBuilder("");
		html.append(openTag(TR));
		html.append(openTag(TD));
		// Each title becomes a one-cell row inside the info table.
		html.append(title);
		html.append(closeTag(TD));
		html.append(closeTag(TR));
		outputStream.write(html.toString().getBytes());
	}

	@Override
	public void writeNodataAvailable(OutputStream outputStream, LinkedHashMap<String, String> tables) throws IOException {
		// Locked because the shared attribute string is changed while building the rows.
		synchronized (DefaultHTMLExportDesign.class) {
		StringBuilder html = new StringBuilder("");
		for (Map.Entry<String, String> entry : tables.entrySet()) {
			String key = entry.getKey();
			String keyValue = entry.getValue();
			// Null keys are skipped; LinkedHashMap keeps the caller's insertion order for the
			// output.
			if (key !=null) {
				html.append(openTag(TR));
				html.append(openTag(TD));
				html.append(key);
				html.append(closeTag(TD));
				html.append(closeTag(TR));
				html.append(openTag(TR));
				// The value row spans both columns, under the key row.
				attribute = getAttribute(attribute, COLSPAN, "2");
				html.append(openTag(TD, attribute));
				attribute = "";
				html.append(keyValue);
				html.append(closeTag(TD));
				html.append(closeTag(TR));
			}
		}
		outputStream.write(html.toString().getBytes());
		}
	}

	@Override
	public void writeStyleFromFile(String stylePath) throws IOException {
		// FileReader reads with the platform default charset.
		BufferedReader reader = new BufferedReader(new FileReader(stylePath));
		StringBuilder stringBuilder = new StringBuilder();
		String line = null;
		String ls = System.getProperty("line.separator");
		// Each line gets the separator appended; deleteCharAt then drops only the final character,
		// and on a file with no lines the builder is empty, so it throws
		// StringIndexOutOfBoundsException.
		while ((line = reader.readLine()) != null) {
			stringBuilder.append(line);
			stringBuilder.append(ls);
		}
		// delete the last new line separator
		stringBuilder.deleteCharAt(stringBuilder.length() - 1);
		reader.close();
		style = stringBuilder.toString();
	}

	@Override
	public void setIndexParams(JSONObject indexParams) {
		synchronized (DefaultHTMLExportDesign.class) {
		// Missing reportName gives an empty title.
		title = IAMEncoder.encodeHTML(indexParams.optString("reportName"));
		JSONArray topRows = indexParams.optJSONArray("topTableValues");
		JSONArray tableValues = indexParams.optJSONArray("tableValues");
		// Reset so that repeated calls do not pile rows onto the previous index.
		indexPage = "";
		if (topRows != null) {
			for (int i = 0; i < topRows.length(); i++) {
				JSONObject keyValuePair = topRows.getJSONObject(i);
				// Only the first key of each object is used; an object with no keys makes next()
				// throw NoSuchElementException.
				String key = keyValuePair.keys().next();
				if (key !=null) {
					// E.g. {"Domain":"x"} gives `<tr><td width="150">Domain</td><td
					// width="10">:</td><td>x</td></tr>`, with key and value encoded.
					String detailContent = "<tr><td width=\"150\">"+ IAMEncoder.encodeHTML(key) + "</td><td width=\"10\">:</td><td>" +
							IAMEncoder.encodeHTML(keyValuePair.optString(key)) + "</td></tr>";
					indexPage += detailContent;
				}
			}
		}
		if(tableValues != null){
			for (int i = 0; i < tableValues.length(); i++) {
				JSONObject keyValuePair = tableValues.getJSONObject(i);
				String key = keyValuePair.keys().next();
				if (key !=null) {
					// Same layout as the top rows, but the value cell breaks long words so wide
					// values do not stretch the table.
					String detailContent = "<tr><td width=\"150\">"+
							IAMEncoder.encodeHTML(key) + "</td><td width=\"10\">:</td><td style=\"max-width: 100vw;  text-indent: 0.1px; word-wrap:break-word\">" +
							IAMEncoder.encodeHTML(keyValuePair.optString(key)) +
							"</td></tr>";

					indexPage += detailContent;
				}
			}
		}
		attribute = getAttribute(attribute, CLASS, INFO_TABLE_COLUMN_CLASS + " " + TABLE_SM_CLASS);
		// Wraps all rows in one table with classes info-table-column and table-sm.
		indexPage = getWrappedContent(TABLE, indexPage, attribute);
		attribute = "";
		}
	}

	@Override
	public String getAttribute(String attribute, String key, String value) {
		// Appends with a leading space, e.g. ("", "width", "800") gives ` width="800"`, and
		// chaining builds the full attribute list.
		String attributes = String.format("%s %s=\"%s\"", attribute, key, value);
		return attributes;
	}
}
