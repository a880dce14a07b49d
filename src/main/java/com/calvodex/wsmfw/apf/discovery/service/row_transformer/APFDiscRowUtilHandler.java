/*
 * Contract for producing customized database values for a column from an inbound attribute model
 * and a changed row. Implementations must be serializable.
 */
package com.calvodex.wsmfw.apf.discovery.service.row_transformer;

import java.io.Serializable;

import org.json.JSONObject;

public interface APFDiscRowUtilHandler extends Serializable {
    public JSONObject getDBCustomizedValues(String columnName, String inBoundAttributeModel, JSONObject changesRow);
}
