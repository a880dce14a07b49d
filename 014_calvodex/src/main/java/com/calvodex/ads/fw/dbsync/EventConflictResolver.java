/*
 * Merges the rows of several downloaded events so that each database record keeps only its newest
 * change, then hands back the surviving rows regrouped under their events. The constructor turns
 * each row into a comparison record holding its module, unique-column values, changed columns,
 * original row, operation and owning event key. checkAndAdd files each record into the add, update
 * or delete list. Within a list, records from different events that name the same record conflict,
 * and the one whose EVENT_ID has the larger leading number wins. Add-versus-delete conflicts are
 * settled next, and then the surviving rows are attached back to their events, which are sorted by
 * that leading number.
 */
package com.calvodex.ads.fw.dbsync;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to resolve conflicts between events and if there is
 * conflict then it will create a new conflict resolved event from the
 * conflicting events according to the conflict resolving logic.</br>
 * It will be used to resolve conflicts between events in which multiple
 * events are downloaded.
 */
public class EventConflictResolver {
	private static Logger out = Logger.getLogger("ADSDBSyncLogger");
	/**
	 * Each list holds records of one operation. A record that loses a conflict is replaced in
	 * place by JSONObject.NULL rather than removed, so indexes stay stable while the lists are
	 * scanned.
	 */
	private JSONArray addRows = new JSONArray();
	private JSONArray updateRows = new JSONArray();
	private JSONArray deleteRows = new JSONArray();
	private JSONArray resolvedEvents = new JSONArray();
	/**
	 * Keyed by EVENT_ID followed by PRODUCT_ID. resolvedEventMap holds the events already placed
	 * in resolvedEvents, so each event is output only once.
	 */
	private JSONObject eventMap = new JSONObject();
	private JSONObject resolvedEventMap = new JSONObject();

	/**
	 * This will initiate a new conflict resolver instance for the specified array
	 * of downloaded events.</br>
	 * First extract each event row from the events and check for conflict
	 * resolution.</br>
	 * Then group the events according to the resolved rows and extract as an array.
	 * 
	 * @param events
	 *            the downloaded events arrays
	 */
	public EventConflictResolver(JSONArray events) {
		try {
			if (events != null) {
				for (int i = 0; i < events.length(); i++) {
					try {
						JSONObject event = events.getJSONObject(i);
						// For example, EVENT_ID "100,2" with PRODUCT_ID 7 gives the key "100,27".
						// Splitting on commas still yields 100 as the timestamp used for
						// comparisons.
						String eventId = event.getString("EVENT_ID") + event.get("PRODUCT_ID");
						JSONArray rows = getRows(event);
						for (int j = 0; j < rows.length(); j++) {
							JSONObject row = rows.getJSONObject(j);
							checkAndAdd(row);
						}
						// ROWS is emptied so that accumulate later appends only the surviving
						// rows. Without this, the original rows would stay and survivors would be
						// added twice.
						event.put("ROWS", new JSONArray());
						eventMap.put(eventId, event);
					} catch (Exception e) {
						out.log(Level.INFO, " ",e);
					}
				}
				// Add-versus-delete resolution needs every row already bucketed, so it runs after
				// the loop and before the events are rebuilt.
				resolveAddDeleteConflict();
				constructResolvedEvents();
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ",e);
		}
	}

	public JSONArray getResolvedEvents() {
		return resolvedEvents;
	}

	/**
	 * This will perform conflict resolution for the specified event rows in the
	 * conflict collection.
	 * 
	 * @param eventRow
	 *            the event rows that will be checked for conflict resolution
	 * @throws Exception
	 *             throws in case of any parsing exception
	 */
	private void checkAndAdd(JSONObject eventRow) throws Exception {
		// addedIndex records the slot where the new row replaced the first older conflicting row,
		// so later losers are nulled rather than duplicated. If an existing row wins, any slot the
		// new row already took is nulled and the scan stops.
		JSONArray comparedRows = null;
		boolean conflictExists = false;
		int addedIndex = -1;
		int operation = eventRow.getInt("OPERATION");
		// Operation 1 goes to addRows and 2 to updateRows. Any other value goes to deleteRows.
		if (operation == 1) {
			comparedRows = addRows;
		} else if (operation == 2) {
			comparedRows = updateRows;
		} else {
			comparedRows = deleteRows;
		}
		for (int i = 0; i < comparedRows.length(); i++) {
			if(comparedRows.get(i) == JSONObject.NULL) {
				//already deleted event
				continue;
			}
			JSONObject existingRow = comparedRows.getJSONObject(i);
			if (checkRowLevelConflict(eventRow, existingRow)) {
				// For adds and deletes, equal unique columns alone count as a conflict.
				if ((operation == 1) || (operation == 3)) {
					conflictExists = true;
					JSONObject resolvedRow = getResolvedRow(eventRow, existingRow);
					if (resolvedRow != eventRow) {
						if (addedIndex != -1) {
							comparedRows.put(addedIndex, JSONObject.NULL);
						}
						break;
					}
					if (addedIndex == -1) {
						comparedRows.put(i, eventRow);
						addedIndex = i;
					} else {
						comparedRows.put(i, JSONObject.NULL);
					}
				} else {
					// Updates conflict only if both rows changed at least one common column.
					// Updates that touch different columns of the same record are both kept.
					JSONObject existingChangedColumns = existingRow.getJSONObject("CHANGED_COLUMNS");
					JSONObject eventChangedColumns = eventRow.getJSONObject("CHANGED_COLUMNS");
					JSONArray changedColumnNames = eventChangedColumns.names();
					boolean updateConflictExists = false;
					for (int j = 0; changedColumnNames != null && j < changedColumnNames.length(); j++) {
						if (existingChangedColumns.has(changedColumnNames.getString(j))) {
							updateConflictExists = true;
							break;
						}
					}
					if (updateConflictExists) {
						conflictExists = true;
						JSONObject resolvedRow = getResolvedRow(eventRow, existingRow);
						if (resolvedRow == eventRow) {
							if (addedIndex == -1) {
								comparedRows.put(i, resolvedRow);
								addedIndex = i;
							} else {
								comparedRows.put(i, JSONObject.NULL);
							}
						} else {
							if (addedIndex != -1) {
								comparedRows.put(addedIndex, JSONObject.NULL);
							}
							break;
						}
					}
				}
			}
		}
		// A row with no conflict is appended at the end of its list.
		if (!conflictExists) {
			comparedRows.put(eventRow);
		}
	}

	private JSONArray getRows(JSONObject event) throws Exception {
		JSONArray result = new JSONArray();
		JSONArray eventRows = event.getJSONArray("ROWS");
		for (int i = 0; i < eventRows.length(); i++) {
			JSONObject row = eventRows.getJSONObject(i);
			JSONObject convertedRow = convertRow(row);
			// The composite key lets checkRowLevelConflict skip rows of the same event and lets
			// constructResolvedEvents find the owning event.
			convertedRow.put("EVENT_ID", event.getString("EVENT_ID") + event.get("PRODUCT_ID"));
			result.put(convertedRow);
		}
		return result;
	}

	private JSONObject convertRow(JSONObject row) throws Exception {
		JSONObject result = new JSONObject();
		String moduleName = row.getString("MODULE_NAME");
		JSONObject uniqueColumns = new JSONObject();
		JSONObject changedColumns = new JSONObject();
		JSONArray columns = row.getJSONArray("COLUMNS");
		List<String> uniqueColumnsList = DBSyncModulesContainer.getUniqueModuleColumnsForModule(moduleName);
		for (int i = 0; i < columns.length(); i++) {
			JSONObject column = columns.getJSONObject(i);
			String columnName = column.getString("NAME");
			String value = column.getString("VALUE");
			String originalValue = column.has("ORIGINAL_VALUE")
					? column.getString("ORIGINAL_VALUE")
					: null;
			if (uniqueColumnsList.contains(columnName)) {
				uniqueColumns.put(columnName, value);
			}
			// A missing ORIGINAL_VALUE leaves originalValue null, so the column always counts as
			// changed.
			if (!value.equals(originalValue)) {
				changedColumns.put(columnName, value);
			}
		}
		result.put("MODULE_NAME", moduleName);
		result.put("UNIQUE_COLUMNS", uniqueColumns);
		result.put("CHANGED_COLUMNS", changedColumns);
		result.put("ACTUAL_ROW", row);
		result.put("OPERATION", row.getInt("OPERATION"));
		return result;
	}

	private JSONObject getResolvedRow(JSONObject row, JSONObject conflictingRow) throws Exception {
		// Only the number before the first comma is compared. Ties favour conflictingRow, the row
		// already stored. For example, "200,x" against "150,y" returns row.
		long rowTime = Long.parseLong(row.getString("EVENT_ID").split(",")[0]);
		long conflictingRowTime = Long.parseLong(conflictingRow.getString("EVENT_ID").split(",")[0]);
		if (rowTime > conflictingRowTime) {
			return row;
		}
		return conflictingRow;
	}

	/**
	 * Rows of the same event or of different modules never conflict. Otherwise a conflict needs
	 * every unique column of row1 to equal row2's value as a string. With no unique columns,
	 * names() is null and there is no conflict.
	 */
	private boolean checkRowLevelConflict(JSONObject row1, JSONObject row2) throws Exception {
		if (row1.getString("EVENT_ID").equals(row2.getString("EVENT_ID"))) {
			// same event id
			return false;
		}
		if (!row1.getString("MODULE_NAME")
				.equals(row2.getString("MODULE_NAME"))) {
			// module name is not same
			return false;
		}
		JSONObject existingUniqueColumns = row1.getJSONObject("UNIQUE_COLUMNS");
		JSONObject eventUnqiueColumns = row2.getJSONObject("UNIQUE_COLUMNS");
		JSONArray columnNames = existingUniqueColumns.names();
		if (columnNames != null) {
			boolean rowMatches = true;
			for (int j = 0; j < columnNames.length(); j++) {
				String columnName = columnNames.getString(j);
				if (!existingUniqueColumns.getString(columnName).equals(eventUnqiueColumns.getString(columnName))) {
					rowMatches = false;
					break;
				}
			}
			return rowMatches;
		}
		return false;
	}

	/**
	 * Each surviving delete is compared with each surviving add on the same record. A newer delete
	 * nulls the add and keeps scanning. A newer add nulls the delete and ends that delete's scan.
	 */
	private void resolveAddDeleteConflict() throws Exception {
		for (int i = 0; i < deleteRows.length(); i++) {
			if(deleteRows.get(i) == JSONObject.NULL) {
				// deleted item
				continue;
			}
			JSONObject deleteRow = deleteRows.getJSONObject(i);
			for (int j = 0; j < addRows.length(); j++) {
				if(addRows.get(j) == JSONObject.NULL) {
					// deleted add operation
					continue;
				}
				JSONObject addRow = addRows.getJSONObject(j);
				if (checkRowLevelConflict(addRow, deleteRow)) {
					JSONObject resolvedRow = getResolvedRow(addRow, deleteRow);
					if (resolvedRow == deleteRow) {
						addRows.put(j, JSONObject.NULL);
					} else {
						deleteRows.put(i, JSONObject.NULL);
						break;
					}
				}
			}
		}
	}

	/**
	 * Rows are attached in the order adds, then updates, then deletes. An event's ROWS therefore
	 * follow that order, and events first appear in the order their first surviving row is met.
	 */
	private void constructResolvedEvents() throws Exception {
		constructResolvedEvents(addRows);
		constructResolvedEvents(updateRows);
		constructResolvedEvents(deleteRows);
		sortResolvedEvents();
	}

	private void constructResolvedEvents(JSONArray rows) throws Exception {
		for (int i = 0; i < rows.length(); i++) {
			if(rows.get(i) == JSONObject.NULL) {
				continue;
			}
			JSONObject row = rows.getJSONObject(i);
			String eventId = row.getString("EVENT_ID");
			// Rows whose event failed to load have no entry here and are dropped.
			if (!eventMap.has(eventId)) {
				continue;
			}
			JSONObject event;
			if (resolvedEventMap.has(eventId)) {
				event = resolvedEventMap.getJSONObject(eventId);
			} else {
				event = eventMap.getJSONObject(eventId);
				resolvedEventMap.put(eventId, event);
				resolvedEvents.put(event);
			}
			event.accumulate("ROWS", row.getJSONObject("ACTUAL_ROW"));
		}
	}

	private void sortResolvedEvents() {
		try {
			if (resolvedEvents != null && resolvedEvents.length() > 0) {
				int eventsLength = resolvedEvents.length();
				// Exchange sort, ascending by the leading EVENT_ID number. Position i is swapped
				// with any later, smaller event, and iEventId tracks the new occupant. An
				// exception is logged and leaves the list partly sorted.
				for (int i = 0; i < eventsLength - 1; i++) {
					long iEventId = Long.parseLong(
							(resolvedEvents.getJSONObject(i).getString("EVENT_ID")).split(",")[0]);
					for (int j = i + 1; j < eventsLength; j++) {
						long jEventId = Long.parseLong(
								resolvedEvents.getJSONObject(j).getString("EVENT_ID").split(",")[0]);
						if (iEventId > jEventId) {
							JSONObject iEvent = resolvedEvents.getJSONObject(i);
							resolvedEvents.put(i, resolvedEvents.getJSONObject(j));
							resolvedEvents.put(j, iEvent);
							iEventId = jEventId;
						}
					}
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in EventConflictResolver:sortEvents:"+e.getMessage());
		}
	}
}
