/*
 * Assembles the export for a search. getExportItems reads the stored export parameters once and
 * builds either two field-value tables (top, then least) when VIEWFIELD is set, or a graph image
 * plus a paged results table. Each item pairs a data list with a data source, a localized title,
 * an item type and column headers. The design adds a page event handler that carries the report
 * name and the generation time.
 */
package com.calvodex.ads.fw.common.search.export;

import com.lowagie.text.pdf.PdfPageEvent;
import com.calvodex.ads.fw.common.export.ExportData;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;
import com.calvodex.ads.fw.common.export.itext.datasource.ListDataSource;
import com.calvodex.ads.fw.common.export.itext.design.DefaultITextDesign;
import com.calvodex.ads.fw.common.export.itext.design.DefaultPageEventHandler;
import com.calvodex.ads.fw.common.export.itext.design.ITextDesign;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SearchExportData extends ExportData {

	public static final String HEADER_FIELD = "FIELD";
	public static final String HEADER_COUNT = "COUNT";
	public static final String HEADER_PERCENT = "PERCENT";
	public static final String HEADER_MESSAGE = "message";
	private static final String TITLE_GRAPH = "ads.export.title.graph";
	private static final String TITLE_SEARCH_RESULTS = "ads.export.title.search_results";
	private static final String TITLE_TOP_RESULTS = "ads.top.values";
	private static final String TITLE_LEAST_RESULTS = "ads.least.values";
	/**
	 * Built lazily on the first call and then cached, so the export parameters are looked up once
	 * per instance.
	 */
	private List<ExportItem> exportItems;

	public List<ExportItem> getExportItems() throws Exception {
		if (exportItems == null) {
			JSONObject exportDetails = ObjectFactory.getInstance().getExportAdapter().getExportParams(getExportId());
			exportItems = new ArrayList<>();
			if (exportDetails.has("VIEWFIELD")) {
				// Ids 1 and 2 keep top and least apart, and both lists receive the same
				// exportDetails object.
				exportItems.add(getTopAndLeastDataExportItem(1, exportDetails, true));
				exportItems.add(getTopAndLeastDataExportItem(2, exportDetails, false));
			} else {
				// The match is exact and case-sensitive: only "csv" drops the graph item, leaving
				// the results table as the only item.
				if(!"csv".equals(exportDetails.optString("EXPORT_TYPE"))) {
					exportItems.add(getGraphDataExportItem(1, exportDetails));
				}
				exportItems.add(getTableDataExportItem(2, exportDetails));
			}
		}
		return exportItems;
	}

	@Override
	public ITextDesign getDesign() {
		return new DefaultITextDesign() {
			public PdfPageEvent getPageEventHandler(JSONObject params) {
				// SearchExportData.this reaches the outer instance's generationTime from inside
				// the anonymous design.
				return new DefaultPageEventHandler(font, params.optString("reportName"), SearchExportData.this.generationTime);
			}
		};
	}

	/**
	 * Header keys 1 to 3 map the columns to the FIELD, COUNT and PERCENT keys that the non-CSV
	 * top/least export rows carry.
	 */
	private ExportItem getTopAndLeastDataExportItem(int id, JSONObject exportDetails, boolean isTopData) throws Exception {

		TopAndLeastModelDataList topAndLeastModelDataList = new TopAndLeastModelDataList(exportDetails, isTopData);

		DataSource dataSource = new ListDataSource();
		dataSource.init(id, getExportId(), topAndLeastModelDataList);

		JSONObject headers = new JSONObject();
		headers.put("1", HEADER_FIELD);
		headers.put("2", HEADER_COUNT);
		headers.put("3", HEADER_PERCENT);

		ExportItem exportItem = new ExportItem();
		exportItem.setDataSource(dataSource);
		exportItem.setTitle(isTopData ? i18nText(TITLE_TOP_RESULTS) : i18nText(TITLE_LEAST_RESULTS));
		exportItem.setType("ITEM_TABLE");
		exportItem.setParams(new JSONObject().put("headers", headers));
		return exportItem;
	}

	private ExportItem getTableDataExportItem(int id, JSONObject exportDetails) throws Exception {

		TableModelDataList tableModelDataList = new TableModelDataList(id, exportDetails);

		// Unlike the other two items, this data source comes from a configured implementation
		// rather than ListDataSource.
		DataSource dataSource = (DataSource) ObjectFactory.getInstance().getImpl("EXPORT_DATA_SOURCE_IMPL_CLASS", true);
		dataSource.init(id, getExportId(), tableModelDataList);

		JSONObject headers = new JSONObject();
		headers.put("1", HEADER_MESSAGE);

		ExportItem exportItem = new ExportItem();
		exportItem.setDataSource(dataSource);
		exportItem.setTitle(i18nText(TITLE_SEARCH_RESULTS));
		exportItem.setType("ITEM_TABLE");
		exportItem.setParams(new JSONObject().put("headers", headers));
		return exportItem;
	}

	private ExportItem getGraphDataExportItem(int id, JSONObject exportDetails) throws Exception {

		// No headers are set here; the item carries only the image.
		GraphModelDataList graphModelDataList = new GraphModelDataList(exportDetails);

		DataSource dataSource = new ListDataSource();
		dataSource.init(id, getExportId(), graphModelDataList);

		ExportItem exportItem = new ExportItem();
		exportItem.setDataSource(dataSource);
		exportItem.setTitle(i18nText(TITLE_GRAPH));
		exportItem.setType("ITEM_IMAGE");
		exportItem.setParams(new JSONObject());
		return exportItem;
	}

	/**
	 * Resolves a resource key to its localized text through the current I18N bundle.
	 */
	private String i18nText(String text) throws Exception {
		return I18N.getInstance().getBundle().handleGetObject(text).toString();
	}
}
