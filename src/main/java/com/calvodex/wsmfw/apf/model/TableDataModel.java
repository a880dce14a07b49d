/*
 * Holds one page of table data: the total record count, the rows for that page and an optional map
 * of extra parameters, all set through plain setters. toJSON writes only the count and the row
 * list, so the additional parameters never appear in the JSON output.
 */
package com.calvodex.wsmfw.apf.model;

import com.calvodex.wsmfw.apf.common.interfaces.ModelInterface;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class TableDataModel implements ModelInterface {

    private Long totalRecordCount;
    private List resultList;
    private HashMap additionalParams;

    public Long getTotalRecordCount() {
        return this.totalRecordCount;
    }

    public List getResultList() {
        return this.resultList;
    }

    /**
     * K and V are chosen by the caller and are not checked against the stored raw map, so a
     * mismatch shows up only as a ClassCastException when entries are read.
     */
    public <K,V> HashMap<K,V> getAdditionalParams() {
        return this.additionalParams;
    }

    public void setTotalRecordCount(Long totalRecordCount) {
        this.totalRecordCount = totalRecordCount;
    }

    public void setResultList(List resultList) {
        this.resultList = resultList;
    }

    public <K,V> void setAdditionalParams(HashMap<K,V> additionalParams) {
        this.additionalParams = additionalParams;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        // If either field is null, org.json's put leaves that key out of the object.
        jsonObject.put("totalRecordCount", totalRecordCount);
        jsonObject.put("resultList", resultList);
        return jsonObject;
    }
}
