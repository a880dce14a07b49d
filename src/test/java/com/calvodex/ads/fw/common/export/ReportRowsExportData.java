package com.calvodex.ads.fw.common.export;

import com.calvodex.ads.fw.common.export.itext.DefaultExportDataList;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.datasource.ListDataSource;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The export module of a report for the tests ("REPORT_EXPORT_IMPL_CLASS"): one table item of the
 * report's COLUMNS and ROWS held in the export request (or in a schedule's ADDITIONAL_PARAMS), shaped as each handler reads them (a csv
 * line under "data", else the cells keyed by column name).
 */
public class ReportRowsExportData extends ExportData {

    private List<ExportItem> exportItems;

    @Override
    public List<ExportItem> getExportItems() throws Exception {
        // Built once per instance; later calls return the same single table item.
        if (exportItems == null) {
            JSONObject exportParams = ObjectFactory.getInstance().getExportAdapter().getExportParams(getExportId());
            // A scheduled run carries the report's columns and rows in the schedule's ADDITIONAL_PARAMS.
            JSONObject request = exportParams.has("COLUMNS") ? exportParams : new JSONObject(exportParams.getString("ADDITIONAL_PARAMS"));
            JSONArray columns = request.getJSONArray("COLUMNS");
            // With no ROWS the item still carries its headers but lists no rows.
            JSONArray rows = request.optJSONArray("ROWS") == null ? new JSONArray() : request.getJSONArray("ROWS");
            boolean csv = "csv".equals(getType());
            JSONArray list = new JSONArray();
            JSONObject headers = new JSONObject();
            List<String> header = new ArrayList<>();
            for (int i = 0; i < columns.length(); i++) {
                // Headers are keyed from 1, so columns ["Name","Mail"] give
                // {"1":"Name","2":"Mail"} and the csv header line "Name","Mail" with each name in
                // quotes.
                headers.put(String.valueOf(i + 1), columns.getString(i));
                header.add("\"" + columns.getString(i) + "\"");
            }
            // The csv header line is written only when there are rows, so an empty report yields
            // an empty list rather than a lone header.
            if (csv && rows.length() > 0) {
                list.put(new JSONObject().put("data", String.join(",", header)));
            }
            for (int r = 0; r < rows.length(); r++) {
                JSONObject row = rows.getJSONObject(r);
                List<String> cells = new ArrayList<>();
                for (int i = 0; i < columns.length(); i++) {
                    // A column missing from a row becomes an empty quoted cell.
                    cells.add("\"" + row.optString(columns.getString(i)) + "\"");
                }
                // Other handlers get the row object as it is, with its cells keyed by column name.
                list.put(csv ? new JSONObject().put("data", String.join(",", cells)) : row);
            }
            ListDataSource dataSource = new ListDataSource();
            // The total is the number of report rows, so the csv header line is not counted.
            dataSource.init(1, getExportId(), new Rows(list, rows.length()));
            ExportItem item = new ExportItem();
            item.setDataSource(dataSource);
            item.setTitle(exportParams.optString("EXPORT_NAME"));
            item.setType("ITEM_TABLE");
            item.setParams(new JSONObject().put("headers", headers).put("i18nTableHeaders", false));
            exportItems = new ArrayList<>();
            exportItems.add(item);
        }
        return exportItems;
    }

    private static final class Rows extends DefaultExportDataList {
        private JSONArray list;

        Rows(JSONArray list, long totalCount) {
            this.list = list;
            setTotalCount(totalCount);
        }

        public JSONArray getNextList() {
            // The whole list goes out on the first call; every later call gets an empty array.
            JSONArray next = isDataFillCompleted() ? new JSONArray() : list;
            setDataFillCompleted();
            return next;
        }
    }
}
