/*
 * Builds an outgoing event row by row for subclasses that turn database rows into events. Calls
 * must go createRow, then addColumn per column, then addRowtoEvent. getEventToPublish hands over
 * the finished event and clears it, so the next createRow starts a new one stamped with this
 * product's id.
 */
package com.calvodex.ads.fw.dbsync;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Publisher {

    private JSONObject event;
    /**
     * Resolved once when the class loads and placed on every event built.
     */
    private static Long productId = CommonUtil.getProductId(CommonUtil.getProductName());
    private JSONObject currentRow;

    public abstract void addRow(Row row) throws Exception;

    public abstract void addRow(Row row, List<String> columnName) throws Exception;

    public final JSONObject getEventToPublish() {
        JSONObject result = event;
        event = null;
        return result;
    }

    private final void createEvent() throws Exception {
        event = new JSONObject();
        event.put("PRODUCT_ID", productId);
        JSONArray rows = new JSONArray();
        event.put("ROWS", rows);
    }

    public final void createRow(String moduleName, int operation) throws Exception {
        if (event == null) {
            createEvent();
        }
        currentRow = new JSONObject();
        currentRow.put("MODULE_NAME", moduleName);
        currentRow.put("OPERATION", operation);
        currentRow.put("PUBLISHER_PRODUCT_TAG_NAME", CommonUtil.getProductTagName());
        currentRow.put("COLUMNS", new JSONArray());
    }

    /**
     * VALUE and ORIGINAL_VALUE are kept side by side; EventConflictResolver counts a column as
     * changed when they differ.
     */
    public final void addColumn(String columnName, String value, String originalValue) throws Exception {
        JSONObject column = new JSONObject();
        column.put("NAME", columnName);
        column.put("VALUE", value);
        column.put("ORIGINAL_VALUE", originalValue);
        currentRow.accumulate("COLUMNS", column);
    }

    public final void addRowtoEvent() throws Exception {
        event.accumulate("ROWS", currentRow);
    }
}
