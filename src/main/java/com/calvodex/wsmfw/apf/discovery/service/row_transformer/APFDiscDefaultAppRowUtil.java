/*
 * Default row handler that supplies no customized database values, returning null for every column
 * and row.
 */
package com.calvodex.wsmfw.apf.discovery.service.row_transformer;

import org.json.JSONObject;

public class APFDiscDefaultAppRowUtil implements APFDiscRowUtilHandler {
    @Override
    public JSONObject getDBCustomizedValues(String columnName, String inBoundAttributeModel, JSONObject changesRow) {
        return null;
    }
}
