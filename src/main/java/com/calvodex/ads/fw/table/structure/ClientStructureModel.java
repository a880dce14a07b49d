/*
 * Contract for per-table structure handlers that ClientTableStructure instantiates by class name:
 * one method builds the structure JSON, the other persists column visibility.
 */
package com.calvodex.ads.fw.table.structure;

import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.table.TableUniqueIdentifier;

import org.json.JSONObject;

public interface ClientStructureModel {
	JSONObject retrieveStructure(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode;
	void customizeColumns(TableUniqueIdentifier tableIdentifier, String[] columns, boolean makeVisible) throws BaseStatusCode;
}
