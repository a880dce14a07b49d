/*
 * Lets layout elements serialize to JSON and build a row under a parent row.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.persistence.Row;

import org.json.JSONObject;

public interface FcLayoutPart {
	public JSONObject serializeToJsonObject();
	public Row addRow(Row fcSubTabRow); 
}
