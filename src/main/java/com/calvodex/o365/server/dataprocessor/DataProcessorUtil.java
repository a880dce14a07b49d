/*
 * Builds a Processor from a query profile and writes the processor's cached output either to an ES
 * index or to a database table. getProcessor wraps each profile query as a data source and binds
 * them to a cache space. The static helpers let Processor find the unique-key operation and build
 * its output-row map. Both save methods go through saveData, which reads the processor's output
 * columns, so setOutputColumns must be called before saving.
 */
package com.calvodex.o365.server.dataprocessor;

import com.calvodex.o365.server.cache.CacheReader;
import com.calvodex.o365.server.cache.CacheSpace;
import com.calvodex.o365.server.cache.CacheUtil;
import com.calvodex.o365.server.dataprocessor.datasource.DataSource;
import com.calvodex.o365.server.dataprocessor.operations.ProcessorOperation;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBTableUpdater;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.db.DefaultDBUpdater;
import com.calvodex.o365.server.es.ESDataUpdater;
import com.calvodex.o365.server.profiles.queryprofile.ProfileQuery;
import com.calvodex.o365.server.profiles.queryprofile.QueryProfileHandler;
import com.calvodex.o365.server.profiles.queryprofile.datasource.QueryProfileDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DataProcessorUtil {
	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Sources run in the order the profile's queries are returned, and each source is named after
	 * its query. The cache provider for the given type is cast to CacheSpace, so a provider of
	 * another type fails here with a ClassCastException.
	 */
	public static Processor getProcessor(Long queryProfileId, JSONObject inputDatas, CacheUtil.CacheType cacheType)
			throws Exception {
		ArrayList<DataSource> processOrder = new ArrayList<DataSource>();
		ArrayList<ProfileQuery> queryDetails = QueryProfileHandler.getQueries(queryProfileId, inputDatas);
		Iterator<ProfileQuery> itr = queryDetails.iterator();
		while (itr.hasNext()) {
			ProfileQuery query = itr.next();
			DataSource source = new QueryProfileDataSource(query, query.getQueryName());
			processOrder.add(source);
		}
		CacheSpace cacheSpace = (CacheSpace) CacheUtil.getCacheProvider(cacheType);
		Processor processor = new Processor(processOrder, cacheSpace);
		return processor;
	}

	/**
	 * Every key is an operation's output column name mapped to null, and operations that share an
	 * output name collapse into one key. Processor fills these values for each input row and
	 * clears them again.
	 */
	protected static Map<String, Object> getOutputColumnMap(ArrayList<ProcessorOperation> operations) {
		Map<String, Object> outputColumnMap = new HashMap<String, Object>();
		Iterator<ProcessorOperation> itr = operations.iterator();
		while (itr.hasNext()) {
			ProcessorOperation operation = itr.next();
			outputColumnMap.put(operation.getOutputColumnName(), null);
		}
		return outputColumnMap;
	}

	/**
	 * Returns the first operation flagged as unique output, or null if there is none, which
	 * Processor treats as fatal.
	 */
	public static ProcessorOperation getUniqueOutputOperation(ArrayList<ProcessorOperation> operations) {
		for (ProcessorOperation operation : operations) {
			if (operation.isUniqueOutputColumn()) {
				return operation;
			}
		}
		return null;
	}

	/**
	 * The table columns come from the processor's output column names, so getOutputColumns must
	 * not be null here.
	 */
	public void processAndSaveOnES(Processor processor, String indexName) throws Exception {
		DBTable table = new DBTable(indexName, new ArrayList(processor.getOutputColumns().keySet()));
		DBTableUpdater updater = new ESDataUpdater();
		saveData(processor, table, updater);
	}

	/**
	 * Only the table name and the primary key column are set here; saveData relies on
	 * table.getSchema() to place each column.
	 */
	public void processAndSaveOnDB(Processor processor, String tableName, String pkColumn) throws Exception {
		DBTable table = new DBTable(tableName);
		table.setPkColumn(pkColumn);
		DBTableUpdater updater = new DefaultDBUpdater();
		saveData(processor, table, updater);

	}

	/**
	 * Runs the processor, converts each cached record into a row ordered by the table schema and
	 * writes all rows in one addOrUpdate call. Failures are logged and rethrown, and the cache
	 * reader is always cleared and closed.
	 */
	private void saveData(Processor processor, DBTable table, DBTableUpdater updater) {
		CacheReader reader = null;
		try {
			reader = processor.processAndReturnData();
			Hashtable<String, Integer> schema = table.getSchema();
			DataHandler customizer = new DataHandler(true);
			JSONObject dataValue = new JSONObject();
			Map<String, ColumnDataType> outputColumns = processor.getOutputColumns();
			while (reader.hasNext()) {
				// Each cached entry is read as a column-to-string map, and dataValue is reused
				// across all rows and columns when passed to the customizer.
				Map<String, String> values = (Map) reader.next();
				Object[] row = new Object[outputColumns.size()];
				for (Map.Entry<String, ColumnDataType> columnDataTypeEntry : outputColumns.entrySet()) {
					dataValue.put(columnDataTypeEntry.getKey(), values.get(columnDataTypeEntry.getKey()));
					// A column's position in the row comes from the schema, e.g. outputs {id,
					// name} with schema {id:0, name:1} give [id, name]. An output column missing
					// from the schema unboxes null and throws, and that is logged and rethrown.
					row[schema.get(columnDataTypeEntry.getKey())] = customizer.getDBCustomizedValues(columnDataTypeEntry.getKey(), columnDataTypeEntry.getValue(), dataValue, null);
				}
				DBTable.DBTableRow dbTableRow = new DBTable.DBTableRow(null, row, false);
				table.addRow(dbTableRow);
			}
			// Rows are held in memory and written in a single call only after the whole cache has
			// been read.
			updater.addOrUpdate(table, table.getRowsWithoutPK());
		}catch(Exception e) {
			logger.log(Level.INFO, "Exception while saving data", e);
			throw new RuntimeException("Exception while saving data", e);
		}finally {
			if(reader!=null) {
				try {
					reader.clearAndClose();
				}catch(Exception e) {
					logger.log(Level.INFO, e.getMessage(), e);
				}
			}
		}
	}
}
