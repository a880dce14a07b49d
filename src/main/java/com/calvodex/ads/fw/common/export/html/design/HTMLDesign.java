/*
 * Defines the contract for rendering an HTML export: helpers that return tag and table markup as
 * strings, plus writers that emit the page opening, title rows, no-data rows and the page closing
 * straight to a stream. The stream writers are meant to be called opening first and closing last.
 */
package com.calvodex.ads.fw.common.export.html.design;

import com.calvodex.ads.fw.common.export.ExportData;
import com.calvodex.ads.fw.common.export.itext.ExportItem;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public interface HTMLDesign {

	String openTag(String tagName, String attribute);

	String openTag(String tagName);

	String closeTag(String tagName);

	String getWrappedContent(String tag, String content);

	String getWrappedContent(String tag, String content, String attributes);

	/**
	 * Returns one header row, using tableHeaders keyed by column number from 1.
	 */
	String setHeaders(JSONObject params, JSONObject tableHeaders, String trAttribute, String thAttribute) throws Exception;

	/**
	 * Returns one data row whose cells follow the order of tableHeaders.
	 */
	String setTableRowData(JSONObject tableHeaders, JSONObject tableData, String trAttribute, String tdAttribute, JSONObject params) throws Exception;
	
	String completeTable(String tableContent, String tableAttributes);

	String completeTable(String tableContent);

	String fillWithNoData(String attribute, ExportItem exportItem) throws Exception;

	void setIndexParams(JSONObject indexParams);

	void writeStyleFromFile(String stylePath) throws IOException;

	String getAttribute(String attribute, String key, String value);

	/**
	 * Writes the page start and index block; it must come before the other writers.
	 */
	void writeStyleAndIndexParams(OutputStream outputStream, JSONObject indexParams, ExportData export)  throws IOException;

	void closeHTML(OutputStream outputStream)throws IOException;

	void writeNodataAvailable(OutputStream outputStream, LinkedHashMap<String, String> tables)throws IOException;

	void writeTitle(OutputStream outputStream, String title)throws IOException;

	String getCloseTableTag();

	String getOpenTableTag(String tableAttributes);

	boolean shouldRenderHeaders();
}
