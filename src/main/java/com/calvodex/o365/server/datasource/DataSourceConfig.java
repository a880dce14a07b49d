package com.calvodex.o365.server.datasource;

import com.adventnet.persistence.DataObject;

import java.util.List;

import org.json.JSONObject;

/**
 * DataSourceConfig This interface contains method declarations to read and
 * store a data source configuration.
 *
 */
public interface DataSourceConfig {

	/**
	 * This method reads the data source configuration from the DB
	 * 
	 * @param readDataObject
	 *            It conatins the queries and signatures of the tables to be
	 *            fetched from DB.
	 * @return DS config in form of JSON object
	 * @throws Exception
	 */
	public JSONObject getConfiguration(DataObject readDataObject) throws Exception;

	/**
	 * This method gets the configuration.
	 * 
	 * @return DS config in form of JSON object
	 */
	public JSONObject getConfiguration();

	/**
	 * This method sets the configuration.
	 * 
	 * @param config
	 */
	public void getConfiguration(JSONObject config);

	/**
	 * This method sets the default config ids (id of App Config)
	 * 
	 * @param configIds
	 *            config ids of App Config
	 * @return void
	 */
	public void setDefaultConfigIds(List<Long> configIds);

	/**
	 * This method returns the data source
	 * generated from the configuration
	 * 
	 * @param config
	 *            the data source configuration
	 * @return DataSourceReader
	 */
	public DataSourceReader getDataReader(JSONObject config) throws Exception;

}
