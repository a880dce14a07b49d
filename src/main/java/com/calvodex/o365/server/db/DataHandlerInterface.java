/*
 * Contract for deriving a column's stored value from a JSON record and a JSON context.
 */
package com.calvodex.o365.server.db;

import java.util.logging.Logger;

import org.json.JSONObject;

public interface DataHandlerInterface {
    Logger LOGGER = Logger.getLogger("O365Logger");
	Object getDBCustomizedValues(String column, ColumnDataType columnDataType, JSONObject json, JSONObject context);
}
