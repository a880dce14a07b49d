/*
 * Contract for per-table structure providers; ClientTableStructureHandler loads an implementation
 * by class name and expects retrieveStructure to return table_properties and column_properties
 * objects.
 */
package com.calvodex.ads.fw.common.table.structure;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;

import org.json.JSONObject;

public interface ClientTableStructureProvider {
	JSONObject retrieveStructure(TableUniqueIdentifier identifier) throws BaseStatusCode;
	JSONObject handleStructureModifications(TableUniqueIdentifier identifier, JSONObject structure) throws BaseStatusCode; 
	void customizeColumns(TableUniqueIdentifier identifier, String[] columns, boolean makeVisible) throws BaseStatusCode;
}
