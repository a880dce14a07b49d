package com.calvodex.o365.server.datasource;

import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

/**
 * DataSourceReader
 * 
 * This class contains the methods to read data
 * returned by a DataSource
 */
public abstract class DataSourceReader {

	/**
	 * Stays null until setPermittedParams is called; no default set is supplied.
	 */
	private Collection<String> permittedParams;

	public void setPermittedParams(Collection<String> params) {
		this.permittedParams = params;
	}

	public Collection<String> getPermittedParams() {
		return this.permittedParams;
	}

	/**
	 * This method iterates through the requested resource and checks if it has the
	 * next element.
	 * 
	 * @return boolean True if data resource has the next element else false
	 */
	public abstract boolean hasNext() throws Exception;

	/**
	 * This method reads the next row from the requested resource.
	 * 
	 * @return JSONObject The row is returned inside a JSONObject
	 * @see #close()
	 */
	public abstract JSONObject next() throws Exception;

	/**
	 * This method reads the next row from the requested resource.
	 * The row is returned as a Map<String,Object>
	 * 
	 * @return Map<String,Object> The row is returned inside a A map containing the
	 *         values in the row with the key as the header name.
	 **/
	public abstract Map<String, Object> nextAsMap() throws Exception;

	/**
	 * This method closes all the files, streams etc which are opened during the
	 * reading of a resource.
	 */
	public abstract void close();

}
