package com.calvodex.ads.fw.common.export.html;

import com.calvodex.ads.fw.common.export.ExportData;
import com.calvodex.ads.fw.common.export.ExportHandler;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.export.html.design.HTMLDesign;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/* This class take the export details and call the handler helper methods in html/design */

public class HTMLHandler {
	
	/**
	 * The row buffer is written to the stream whenever keepCount is a multiple of this value.
	 */
	public static final int MAX_BUFFER_LIMIT = 10_000;
	static String style;
	private static final String TABLE_TYPE_1_CLASS = "table_type_1";
	private static final String SET_WIDTH = "setWidth";
	private static final String CLASS = "class";

	/* This function used to generate the HTML export */

	public static void generateHTML(OutputStream out, ExportData data) throws Exception {
		
		// Design, title, attribute and tables are local, so concurrent exports do not share them.
		HTMLDesign design = data.getHTMLDesign();
		LinkedHashMap<String, String> tables = new LinkedHashMap<>();
		String title = "";
		String attribute = "";
		String trAttribute = "";
		String thAttribute = "";
		String tdAttribute = "";
		Boolean border = false;

		long totalEntries = data.getTotalEntries();
		long updateInterval = ExportHandler.getUpdateInterval(totalEntries);
		long keepCount = 0;
		JSONObject indexParams = data.getIndexParams();
		ExportAdapter exportAdapter = ObjectFactory.getInstance().getExportAdapter();

		design.writeStyleAndIndexParams(out,indexParams,data);

		boolean stopped = "CANCELLING".equals(exportAdapter.getExportStatus(data.getExportId()));
		List<ExportItem> exportItems = data.getExportItems();
		// If export items is null or empty..we don't know what to generate
		if (!stopped && exportItems != null && exportItems.size() > 0) {

			Iterator<ExportItem> iter = exportItems.iterator();
			// Iterate through the export items.
			while (iter.hasNext()) {
				ExportItem exportItem = iter.next();
				// Only table items are handled.
				if ("ITEM_TABLE".equals(exportItem.getType())) {
					// if title is there in current layout
					if (exportItem.getTitle() != null) {
						// An item without a title reuses the previous item's title.
						title = exportItem.getTitle();
					}

					DataSource dataSource = exportItem.getDataSource();
					// Checks if the data source is empty or not.
					if (dataSource != null && dataSource.getTotalCount() != 0) {
						// Setting the current export items parameter to JSONObject format
						JSONObject params = exportItem.getParams();
						// Gets the header columns of the export items
						JSONObject headerValues = params.optJSONObject("headers");
						// Update the current table alignment and its width property
						thAttribute = design.getAttribute(thAttribute,CLASS,SET_WIDTH);

						StringBuilder builder = new StringBuilder();
						// Update the current table border style
						attribute = design.getAttribute(attribute,CLASS,TABLE_TYPE_1_CLASS);
						// Starts the export table
						builder.append(design.getOpenTableTag(attribute));
						// Reset so the table class does not leak into the no-data attribute.
						attribute = "";

						// Setting the table headers in the Export.html
						if (design.shouldRenderHeaders()) {
							builder.append(design.setHeaders(params, headerValues, trAttribute, thAttribute));
						}
						// Reset the header cell attributes
						thAttribute = "";
						// fetch the title of the export pages and write title row
						design.writeTitle(out, title);
						// The title row and its cell are opened here but not closed in this
						// method.
						String writeTitle = design.openTag("tr") + design.openTag("td",design.getAttribute("","colspan","2"));
						out.write(writeTitle.getBytes());

						// start writing the table data rows until limit doesn't reach
						while (
								!stopped &&
								dataSource.hasNext() &&
								(totalEntries == 0 || keepCount < totalEntries)
							) {
							JSONObject object = (JSONObject) dataSource.next();
							// setting the particular table row data
							builder.append(design.setTableRowData(headerValues, object, trAttribute, tdAttribute, params));
							// Writes the data and flushes the buffer after particular amount of records
							if (keepCount % MAX_BUFFER_LIMIT == 0) {
								out.write(builder.toString().getBytes());
								builder.setLength(0);
							}
							keepCount++;
							stopped = ExportHandler.checkUpdatedOrStopped(keepCount, updateInterval, data, stopped,
									exportAdapter);
						}
						// Writes rows left over since the last flush before closing the table.
						out.write(builder.toString().getBytes());
						// Closing the table in the HTML page
						String closeTable = design.getCloseTableTag();
						out.write(closeTable.getBytes());

					} else {
						// If there is a no data, writes the no data available message
						attribute = design.getAttribute(attribute,"style","padding-left: 20px;");
						String noDataAvailable = design.fillWithNoData(attribute,exportItem);
						attribute = "";
						// Rows are keyed by title, so one no-data entry is written per item and
						// then cleared.
						tables.put(title, noDataAvailable);
						design.writeNodataAvailable(out,tables);
						tables.clear();
					}
				}
			}
			if (data.isupdateExportEntries()) {
				ObjectFactory.getInstance().getExportAdapter().updateExportedEntries(data.getExportId(), keepCount);
			}
		}
		// Always closes the page, even when the export was cancelled or had no items.
		design.closeHTML(out);
	}


}
