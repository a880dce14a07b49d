/*
 * Runs each data source's operations over its rows and merges the results into a cache space, with
 * one cached object per unique output value. processAndReturnData calls processData, which walks
 * the sources in order and feeds each row through every operation into a shared output-row map. It
 * then folds the non-null values into the cached object for that row's key. An operation failure
 * or stopProcessing ends the loops and clears the cache. Output columns are only held here for
 * callers.
 */
package com.calvodex.o365.server.dataprocessor;

import com.calvodex.o365.server.cache.CacheReader;
import com.calvodex.o365.server.cache.CacheSpace;
import com.calvodex.o365.server.cache.objects.IndexedDiskCacheObject;
import com.calvodex.o365.server.dataprocessor.datasource.DataSource;
import com.calvodex.o365.server.dataprocessor.operations.ProcessorOperation;
import com.calvodex.o365.server.datasource.DataSourceReader;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Processor extends DataProcessingConstants {

	/**
	 * Sources are processed strictly in list order, and a later source merges into objects already
	 * cached under the same key.
	 */
	private final ArrayList<DataSource> processOrder;
	/**
	 * Set by stopProcessing and checked by both loops between rows and between sources.
	 */
	private boolean isStopped = false;
	private boolean hasOperationError = false;
	private Map<String, ColumnDataType> outputColumns;
	private final CacheSpace cache;

	private static Logger logger = Logger.getLogger("O365Logger");

	public Processor(ArrayList<DataSource> processOrder, CacheSpace cache) {
		this.processOrder = processOrder;
		this.cache = cache;
	}

	/**
	 * The error check comes after processData, because processData returns normally on an
	 * operation error once it has cleared the cache.
	 */
	public CacheReader processAndReturnData() throws Exception {
		processData();
		if (hasOperationError) {
			throw new Exception("o365.processor.processor_operation_error");
		}
		return cache.getCacheSpaceReader();
	}

	/**
	 * Discards everything merged so far by closing and then clearing the cache.
	 */
	public void stopProcessing() throws Exception {
		logger.log(Level.INFO, "Processor Stop invoked");
		isStopped = true;
		cache.closeCacheConnection();
		cache.clearCacheSpace();
	}

	public Map<String, ColumnDataType> getOutputColumns() {
		return outputColumns;
	}

	public void setOutputColumns(Map<String, ColumnDataType> outputColumns) {
		this.outputColumns = outputColumns;
	}

	private static void resetOutputColumn(Map<String, Object> outputMap) {
		for (Map.Entry<String, Object> entry : outputMap.entrySet()) {
			entry.setValue(null);
		}
	}

	private void processData() throws Exception {
		for (int itr = 0; itr < processOrder.size() && !isStopped && !hasOperationError; itr++) {
			DataSource source = processOrder.get(itr);
			logger.log(Level.FINEST, "DataProcessor:: Going to process Data Source "+source.getSourceName());
			long startTime  = System.currentTimeMillis();
			// A source with no unique output operation aborts the whole run before any reader is
			// opened.
			ProcessorOperation uniqueOutputOperation = DataProcessorUtil.getUniqueOutputOperation(source.getOperations());
			if (uniqueOutputOperation == null) {
				logger.log(Level.WARNING, "Unable to process source. Unique output operation is not present.");
				throw new Exception("UNIQUE_OPERATION_NOT_FOUND_TO_PROCESS");
			}
			Map<String, Object> outputRowMap = DataProcessorUtil.getOutputColumnMap(source.getOperations());
			DataSourceReader reader = null;
			int counter =0;
			logger.log(Level.FINEST, "Data source going to be processed : " + source.getSourceName());
			try {
				reader = source.readObjects();
				while (reader.hasNext() && !isStopped && !hasOperationError) {
					counter++;
					Map<String, Object> result = reader.nextAsMap();
					// Operations run in list order against the same row and output map. The first
					// one that returns false sets the error flag and skips the rest for this row.
					for (int itr1 = 0; itr1 < source.getOperations().size() && !hasOperationError; itr1++) {
						hasOperationError = !source.getOperations().get(itr1).executeOperation(result, outputRowMap,
								cache);
					}
					// Merge the row's output values into the cached object keyed by the unique output value
					Object uniqueOutputValue = outputRowMap.get(uniqueOutputOperation.getOutputColumnName());
					if (uniqueOutputValue != null) {
						uniqueOutputValue = uniqueOutputValue.toString();
						// Keys are string forms, so the values 5 and "5" merge into the same
						// cached object.
						IndexedDiskCacheObject indexedDiskCacheObject = (IndexedDiskCacheObject)cache.get(uniqueOutputValue);
						if (indexedDiskCacheObject == null) {
							indexedDiskCacheObject = new IndexedDiskCacheObject();
						}
						for(Map.Entry<String,Object> entry:outputRowMap.entrySet()) {
							if(entry.getValue()!=null) {
								indexedDiskCacheObject.set(entry.getKey(), entry.getValue().toString());
								// Clearing each value as it is copied resets the map for the next
								// row. Null values leave cached fields untouched: rows {id:1,
								// name:a} then {id:1, mail:b} give {id:1, name:a, mail:b}.
								entry.setValue(null);
							}
						}
						cache.set(uniqueOutputValue,indexedDiskCacheObject);
					}
				}
				logger.log(Level.FINEST,"DataProcessor : Data source : "+source.getSourceName()+" processed with count "+counter+" in "+CommonUtil.getReadableTimeFormat(System.currentTimeMillis()-startTime));
				counter =0;
			}catch(Exception e) {
				// A read failure stops processing, clears the cache and is rethrown to the
				// caller.
				stopProcessing();
				logger.log(Level.INFO,"Exception while processing data source :: "+source.getSourceName(),e);
				throw e;
			} finally {
				if (reader != null)
					reader.close();
			}
			// This runs after the reader is closed, and stopping clears the cache, so
			// processAndReturnData then throws.
			if (hasOperationError) {
				logger.log(Level.INFO,"Found operation error while processing Data source :" + source.getSourceName());
				stopProcessing();
			}
		}
	}

}
