/*
 * Wraps one row of the AD sync results table. The constructor copies each column into a field by
 * name, casting it to Long or String, and also parses the stored cookie text into an int array
 * kept beside the raw string. The row is read only once, at construction, and the getters return
 * those copied values.
 */
package com.calvodex.wsmfw.apf.discovery.dto;

import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.common.interfaces.ModelInterface;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Corresponds to a row of the AD sync results table.
 */
public class APFDiscADSyncResultsModel implements ModelInterface {
    private Long syncId;
    private String lastMethodUsed;
    private String cookieValue;
    private int[] cookieValueArray;
    private String cookieDCName;
    private Long usnValue;
    private String usnDCName;
    private String invocationId;


    /**
     * instantiate attributes from row
     *
     * @param adSyncResultRow Ad Sync result row
     */
    public APFDiscADSyncResultsModel(Row adSyncResultRow) {
        init(adSyncResultRow);
    }

    /**
     * Assign attributes from row.
     *
     * @param adSyncResultRow Ad Sync result row
     */
    private void init(Row adSyncResultRow) {
        // Each cast assumes the column holds exactly that type; a column of any other type throws
        // ClassCastException here, during construction.
        this.syncId = (Long) adSyncResultRow.get("SYNC_ID");
        this.lastMethodUsed = (String) adSyncResultRow.get("LAST_METHOD_USED");
        this.cookieValue = (String) adSyncResultRow.get("COOKIE_VALUE");
        if (cookieValue != null) {
            // Strips brackets and spaces, then splits on commas, so the text "[12, 7, 255]"
            // becomes {12, 7, 255}. An empty string or "[]" leaves one empty piece, which makes
            // parseInt throw NumberFormatException, as does any non-numeric piece. A null cookie
            // skips parsing and leaves the array null.
            cookieValueArray = Arrays.stream(cookieValue.replaceAll("\\[", "")
                    .replaceAll("\\ ", "")
                    .replaceAll("\\]", "")
                    .split(","))
                    .mapToInt(Integer::parseInt)
                    .toArray();
        }
        this.cookieDCName = (String) adSyncResultRow.get("COOKIE_DC_NAME");
        this.usnValue = (Long) adSyncResultRow.get("USN_VALUE");
        this.usnDCName = (String) adSyncResultRow.get("USN_DC_NAME");
        this.invocationId = (String) adSyncResultRow.get("INVOCATION_ID");
    }

    public Long getSyncId() {
        return syncId;
    }

    public String getLastMethodUsed() {
        return lastMethodUsed;
    }

    public String getCookieValue() {
        return cookieValue;
    }

    public int[] getCookieValueArray() {
        return cookieValueArray;
    }

    public String getCookieDCName() {
        return cookieDCName;
    }

    public Long getUsnValue() {
        return usnValue;
    }

    public String getUsnDCName() {
        return usnDCName;
    }

    public String getInvocationId() {
        return invocationId;
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }

}
