/*
 * A single hook that turns one column-info JSON object into a query Column.
 */
package com.calvodex.ads.fw.common.table;

import com.adventnet.ds.query.Column;

import org.json.JSONObject;

public interface ClientTableDBMetaInterface {
	Column getColumnFunction(JSONObject columnInfoObj);
}
