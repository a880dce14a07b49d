/*
 * Merges rows from a batch of sync events so that, where rows of different events clash over the
 * same record, only the row with the later leading timestamp survives. The constructor does all
 * the work. getRows and convertRow reduce each row to its module, unique-column values and changed
 * columns. checkAndAdd files each row into the list for its operation and settles clashes there,
 * then resolveAddDeleteConflict weighs adds against deletes. Finally constructResolvedEvents
 * refills each event's emptied ROWS from the surviving rows. A losing row is overwritten in place,
 * by the winner or by JSONObject.NULL, so list indexes stay stable while the loops run.
 */
package com.calvodex.ads.fw.dbsync;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventConflictResolver {
	private static Logger out = Logger.getLogger("ADSDBSyncLogger");

	/**
	 * Holds rows with OPERATION 1; rows with 2 go to updateRows and any other value goes to
	 * deleteRows, and checkAndAdd compares a row only with its own list.
	 */
	private JSONArray addRows = new JSONArray();

	private JSONArray updateRows = new JSONArray();

	private JSONArray deleteRows = new JSONArray();

	private JSONArray resolvedEvents = new JSONArray();

	/**
	 * Holds each event read without error, keyed by EVENT_ID plus PRODUCT_ID and with ROWS
	 * emptied; constructResolvedEvents ignores any row whose key is missing here.
	 */
	private JSONObject eventMap = new JSONObject();
	
	private JSONObject resolvedEventMap = new JSONObject();

	public EventConflictResolver(JSONArray events) {
		try {
			if (events != null) {
				for (int i = 0; i < events.length(); i++) {
					try {
						JSONObject event = events.getJSONObject(i);
						String eventId = event.getString("EVENT_ID") + event.getString("PRODUCT_ID");	
						JSONArray rows = getRows(event);
						for (int j = 0; j < rows.length(); j++) {
							JSONObject row = rows.getJSONObject(j);
							checkAndAdd(row);
						}
						event.put("ROWS", new JSONArray());
						eventMap.put(eventId, event);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				resolveAddDeleteConflict();
				constructResolvedEvents();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		out.log(Level.INFO,"Resolved Events "+resolvedEvents);
	}

	public JSONArray getResolvedEvents() {
		return resolvedEvents;
	}

	/**
	 * Adds and deletes clash on matching unique columns, while updates must also share a changed
	 * column. On its first win the new row takes the loser's slot (addedIndex), and later losers
	 * are nulled. If it loses, it is not filed and any slot it took is nulled. Example: an
	 * existing add stamped 100 and a new add stamped 200 for the same key leave only the new row,
	 * at the old index.
	 */
	private void checkAndAdd(JSONObject eventRow) throws Exception {
		JSONArray comparedRows = null;
		boolean conflictExists = false;
		int addedIndex = -1;
		int operation = eventRow.getInt("OPERATION");
		if (operation == 1) {
			comparedRows = addRows;
		} else if (operation == 2) {
			comparedRows = updateRows;
		} else {
			comparedRows = deleteRows;
		}
		for (int i = 0; i < comparedRows.length(); i++) {
			if(comparedRows.get(i) == JSONObject.NULL){
				continue;
			}
			JSONObject existingRow = comparedRows.getJSONObject(i);
			if (checkRowLevelConflict(eventRow, existingRow)) {
				 if (operation == 1 || operation == 3) {
					conflictExists = true;
					JSONObject resolvedRow = getResolvedRow(eventRow,existingRow);
					if(resolvedRow != eventRow){
						if(addedIndex != -1){
							comparedRows.put(addedIndex,JSONObject.NULL);
						}
						out.log(Level.INFO,"Row Removed in Resolution: "+eventRow);
						break;
					}else{
						if(addedIndex == -1){
							comparedRows.put(i, eventRow);
							addedIndex = i;
						}else{
							comparedRows.put(i, JSONObject.NULL);
						}
						out.log(Level.INFO,"Row Removed in Resolution: "+existingRow);
					}
				} else {
					JSONObject existingChangedColumns = existingRow.getJSONObject("CHANGED_COLUMNS");
					JSONObject eventChangedColumns = eventRow.getJSONObject("CHANGED_COLUMNS");
					JSONArray changedColumnNames = eventChangedColumns.names();
					boolean updateConflictExists = false;
					// Only the names changed in the new row are looked up in the existing row's
					// changed columns, so an update with no changed columns never clashes.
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
							if(addedIndex == -1){
								comparedRows.put(i, resolvedRow);
								addedIndex = i;
							}else{
								comparedRows.put(i, JSONObject.NULL);
							}
							out.log(Level.INFO,"Row Removed in Resolution: "+existingRow);
						} else {
							if(addedIndex != -1){
								comparedRows.put(addedIndex,JSONObject.NULL);
							}
							out.log(Level.INFO,"Row Removed in Resolution: "+eventRow);
							break;
						}
					}
				}	
			}
		}
		if (conflictExists == false){
			comparedRows.put(eventRow);
		}
	}

	private JSONArray getRows(JSONObject event) throws Exception {
		JSONArray result = new JSONArray();
		JSONArray eventRows = event.getJSONArray("ROWS");
		for (int i = 0; i < eventRows.length(); i++) {
			JSONObject row = eventRows.getJSONObject(i);
			JSONObject convertedRow = convertRow(row);
			convertedRow.put("EVENT_ID",event.getString("EVENT_ID")+event.getString("PRODUCT_ID"));
			result.put(convertedRow);
		}
		return result;
	}

	/**
	 * The original row is kept under ACTUAL_ROW so the event can be rebuilt from it. With
	 * org.json, putting a null value removes the key, so a unique column without a VALUE is absent
	 * from UNIQUE_COLUMNS.
	 */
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
			String value = column.optString("VALUE", null);
			String originalValue = (column.has("ORIGINAL_VALUE")) ? column.getString("ORIGINAL_VALUE") : null;
			if (uniqueColumnsList.contains(columnName)) {
				uniqueColumns.put(columnName, value);
			}
			if (value != originalValue) {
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

	// The row whose EVENT_ID carries the later leading timestamp wins
	private JSONObject getResolvedRow(JSONObject row,JSONObject conflictingRow) throws Exception {
		// The timestamp is the text before the first comma of the concatenated key and must parse
		// as a long. On a tie the conflictingRow argument wins: 100 against 100 returns
		// conflictingRow.
		long rowTime = Long.parseLong(row.getString("EVENT_ID").split(",")[0]);
		long conflictingRowTime = Long.parseLong(conflictingRow.getString("EVENT_ID").split(",")[0]);
		if(rowTime > conflictingRowTime){
			return row;
		} else {
			return conflictingRow;
		}
	}

	/**
	 * Rows of the same event or of different modules never clash. Only the unique columns present
	 * in row1 are compared. If row1 has none, any two rows of the module clash, and a column that
	 * row2 lacks makes getString throw.
	 */
	private boolean checkRowLevelConflict(JSONObject row1,JSONObject row2) throws Exception {
		if (row1.getString("EVENT_ID").equals(row2.getString("EVENT_ID"))) {
			return false;
		}
		if (!(row1.getString("MODULE_NAME").equals(row2
				.getString("MODULE_NAME")))) {
			return false;
		}
		JSONObject existingUniqueColumns = row1
				.getJSONObject("UNIQUE_COLUMNS");
		JSONObject eventUnqiueColumns = row2
				.getJSONObject("UNIQUE_COLUMNS");
		JSONArray columnNames = existingUniqueColumns.names();
		boolean rowMatches = true;
		for (int j = 0; columnNames != null && j < columnNames.length(); j++) {
			String columnName = columnNames.getString(j);
			if (!(existingUniqueColumns.getString(columnName).equals(eventUnqiueColumns.getString(columnName)))) {
				rowMatches = false;
				break;
			}
		}
		return rowMatches;
	}

	/**
	 * Updates are not cross-checked here. A later add nulls the delete and ends that delete's
	 * scan. A later or equally stamped delete nulls the add and keeps scanning, so one delete can
	 * remove several adds.
	 */
	private void resolveAddDeleteConflict() throws Exception {
		for (int i = 0; i < deleteRows.length(); i++) {
			if(deleteRows.get(i) == JSONObject.NULL){
				continue;
			}
			JSONObject deleteRow = deleteRows.getJSONObject(i);
			for (int j = 0; j < addRows.length(); j++) {
				if(addRows.get(j) == JSONObject.NULL){
					continue;
				}
				JSONObject addRow = addRows.getJSONObject(j);
				if(checkRowLevelConflict(addRow, deleteRow)){
					JSONObject resolvedRow = getResolvedRow(addRow,deleteRow);
					if(resolvedRow != deleteRow){
						deleteRows.put(i, JSONObject.NULL);
						out.log(Level.INFO,"Row Removed in ADD Delete Resolution: "+deleteRow);
						break;
					}else{
						addRows.put(j,JSONObject.NULL);
						out.log(Level.INFO,"Row Removed in ADD Delete Resolution: "+addRow);
					}	
				}
			}
		}
	}
	
	/**
	 * Lists are walked adds, then updates, then deletes. Each rebuilt ROWS therefore lists
	 * surviving adds first, and resolvedEvents orders events by their first surviving row.
	 */
	private void constructResolvedEvents() throws Exception{
		constructResolvedEvents(addRows);
		constructResolvedEvents(updateRows);
		constructResolvedEvents(deleteRows);
	}
	
	private void constructResolvedEvents(JSONArray rows) throws Exception{
		for(int i=0;i<rows.length();i++){
			if(rows.get(i) != JSONObject.NULL){
				JSONObject row = rows.getJSONObject(i);
				String eventId = row.getString("EVENT_ID");
				if(!eventMap.has(eventId)){
					continue;
				}
				JSONObject event = null;
				if(resolvedEventMap.has(eventId)){
					event = resolvedEventMap.getJSONObject(eventId);
				}else{
					event = eventMap.getJSONObject(eventId);
					resolvedEventMap.put(eventId, event);
					resolvedEvents.put(event);
				}
				// accumulate appends the original row, not the converted one, to the array emptied
				// in the constructor.
				event.accumulate("ROWS", row.getJSONObject("ACTUAL_ROW"));
			}
		}
	}
}
