package com.calvodex.o365.server.db;

import java.util.Collection;
import java.util.Hashtable;

/**
 * Writes the rows a collector gathered for a DBTable to where the table's data is kept: the
 * database (DefaultDBUpdater), Elasticsearch, or a listener's own store.
 */
public interface DBTableUpdater {

	/** Adds or updates a batch of rows, keyed by their primary key value. */
	void addOrUpdate(DBTable table, Hashtable<Object, DBTable.DBTableRow> rowsMap);

	/** Adds or updates a batch of rows. */
	void addOrUpdate(DBTable table, Collection<DBTable.DBTableRow> rows);

	/** Adds or updates one row; returns what the store gives back for it (its key, or null). */
	Object addOrUpdate(DBTable table, DBTable.DBTableRow row);
}
