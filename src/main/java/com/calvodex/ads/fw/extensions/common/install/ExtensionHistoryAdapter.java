/*
 * Contract for reading an extension's history: build a query from an extension id and a column,
 * execute it, and convert the result into a JSON array.
 */
package com.calvodex.ads.fw.extensions.common.install;

import org.json.JSONArray;

public interface ExtensionHistoryAdapter
{
	public Object constructQuery( Long extensionId, String columnName );
	
	public Object executeQuery( Object criteria )  throws Exception;
	
	public JSONArray transform( Object object );
	
	public String buildCriteria( String columnName, String columnValue );
	
}
