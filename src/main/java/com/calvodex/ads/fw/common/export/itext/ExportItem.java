package com.calvodex.ads.fw.common.export.itext;

import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;

import org.json.JSONObject;

/**
 * One part of an export document: its type ("ITEM_TABLE", "ITEM_IMAGE", or a type drawn by a
 * module's own design such as "COMPLIANCE_REPORT"), title, the source of its rows, the
 * parameters of its drawing (headers and the like) and whether a row number column is added.
 */
public class ExportItem {

    public static final String ITEM_TABLE = "ITEM_TABLE";
    public static final String ITEM_IMAGE = "ITEM_IMAGE";

    /**
     * A new item defaults to a plain table with a row number column and empty params.
     */
    private String type = ITEM_TABLE;
    private String title;
    private DataSource dataSource;
    private JSONObject params = new JSONObject();
    private boolean indexNeeded = true;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public JSONObject getParams() {
        return params;
    }

    public void setParams(JSONObject params) {
        // Passing null leaves getParams returning null; getNoDataMessage copes with that.
        this.params = params;
    }

    public boolean isIndexNeeded() {
        return indexNeeded;
    }

    public void setIndexNeeded(boolean indexNeeded) {
        this.indexNeeded = indexNeeded;
    }

    /**
     * True for items drawn by a module's own design rather than as a plain table or image; their
     * first row is data, not a header row.
     */
    public boolean isCustomDesign() {
        // Any other type, null included, counts as custom design, since equals on the constants is
        // false for it.
        return !ITEM_TABLE.equals(type) && !ITEM_IMAGE.equals(type);
    }

    /** The message shown when the item has no rows: params' "noDataMessage", if given. */
    public String getNoDataMessage() {
        // null when params is null, lacks the key, or holds JSON null there.
        return params == null ? null : params.optString("noDataMessage", null);
    }
}
