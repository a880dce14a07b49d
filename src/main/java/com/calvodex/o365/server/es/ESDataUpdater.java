package com.calvodex.o365.server.es;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESDocument;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBTableUpdater;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes DBTable rows to the table's Elasticsearch index instead of the database: each row becomes
 * a document of the index (lower-cased table index name), with the row key as document id when
 * the row has one. The documents go through an indexer, which the caller flushes.
 */
public class ESDataUpdater implements DBTableUpdater {

	private static final Logger logger = Logger.getLogger("O365Logger");
	private static final String DEFAULT_INDEXER = "O365DataUpdater";

	private ESIndexer esIndexer = null;

	public ESDataUpdater() {
	}

	public ESDataUpdater(ESIndexer esIndexer) {
		this.esIndexer = esIndexer;
	}

	/** The indexer given to this updater, or the shared one of the data updaters. */
	public ESIndexer getExistingOrDefaultIndexer() {
		// Fetched on first use and then kept, so later calls reuse this indexer even if the shared
		// one changes.
		if (esIndexer == null) {
			esIndexer = ESHandler.getESIndexer(DEFAULT_INDEXER);
		}
		return esIndexer;
	}

	@Override
	public void addOrUpdate(DBTable table, Hashtable<Object, DBTable.DBTableRow> rowsMap) {
		// Only the rows are used; the map keys are ignored.
		addOrUpdate(table, rowsMap.values());
	}

	@Override
	public void addOrUpdate(DBTable table, Collection<DBTable.DBTableRow> rows) {
		for (DBTable.DBTableRow row : rows) {
			// A row that fails is logged and skipped, and the remaining rows are still indexed.
			addOrUpdate(table, row);
		}
	}

	@Override
	public Object addOrUpdate(DBTable table, DBTable.DBTableRow row) {
		try {
			// Elasticsearch index names must be lower case.
			String indexName = table.getTableIndexName().toLowerCase();
			Object pk = row.getPk();
			ESDocument document = pk != null ? new ESDocument(indexName, "_doc", String.valueOf(pk)) : new ESDocument(indexName, "_doc", true);
			document.setDocSource(toSource(table, row));
			getExistingOrDefaultIndexer().indexRecord(document);
			// Returns the row key, or the id of the document when the row has no key.
			return pk != null ? pk : document.getDocId();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to index a row of " + table.getTableName(), e);
			// Null tells the caller the row was not indexed; no exception leaves this method.
			return null;
		}
	}

	private static Map<String, Object> toSource(DBTable table, DBTable.DBTableRow row) {
		Map<String, Object> source = new HashMap<>();
		// When the row has a column map, it is used and the schema is not read.
		if (row.getColumnValuesMap() != null) {
			for (Map.Entry<String, Object> entry : row.getColumnValuesMap().entrySet()) {
				put(source, entry.getKey(), entry.getValue());
			}
			return source;
		}
		Object[] values = row.getValues();
		Hashtable<String, Integer> schema = table.getSchema();
		for (Map.Entry<String, Integer> column : schema.entrySet()) {
			// The schema maps each column name to its position in the values array.
			put(source, column.getKey(), values[column.getValue()]);
		}
		return source;
	}

	/** The shared EMPTY marker means "no value" and is left out; JSON values are kept as text. */
	private static void put(Map<String, Object> source, String column, Object value) {
		// This is an identity check, so only the shared marker itself is dropped.
		if (value == DBTable.EMPTY) {
			return;
		}
		if (value instanceof JSONObject || value instanceof JSONArray) {
			// The field holds the JSON text, not a nested object.
			source.put(column, value.toString());
		} else {
			source.put(column, value);
		}
	}
}
