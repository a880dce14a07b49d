package com.calvodex.o365.server.db;

/**
 * Told by a DBTable update about the rows it adds and changes, so that a listener can react to
 * them (e.g. new or moved mails). The notify* methods say which of the callbacks it wants; a
 * callback returns true to skip the update, false to let it go on.
 */
public interface DBChangeNotifier {

	/** A row was added to the table. */
	boolean rowAdd(String table, Object row);

	/** A row changed; values holds the row's new values. */
	boolean rowUpdate(DBTable table, Object oldRow, Object newRow, Object[] values);

	/** One column of a row changed from oldValue to newValue. */
	boolean columnUpdate(String table, String column, Object oldRow, Object oldValue, Object newValue);

	/**
	 * Whether this listener wants columnUpdate calls.
	 */
	boolean notifyUpdateColumn();

	/**
	 * Whether this listener wants rowAdd calls.
	 */
	boolean notifyAddRow();

	/**
	 * Whether this listener wants rowUpdate calls.
	 */
	boolean notifyUpdateRow();
}
