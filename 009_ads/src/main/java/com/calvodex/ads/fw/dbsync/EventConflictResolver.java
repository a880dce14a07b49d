/*
 * Merges rows from events fetched from several products so that conflicting changes to the same
 * record keep only the newest one. The constructor does all the work. It empties each event's ROWS
 * and files a summary of every row into one of three lists by operation, then settles
 * add-versus-delete clashes. Finally it rebuilds the surviving events from those lists and sorts
 * them. Losing rows are replaced by JSONObject.NULL instead of being removed, so list indexes stay
 * fixed while the lists are scanned.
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
     * Summaries by OPERATION: 1 goes to addRows, 2 to updateRows, any other value to deleteRows.
     */
    private JSONArray addRows = new JSONArray();
    private JSONArray updateRows = new JSONArray();
    private JSONArray deleteRows = new JSONArray();
    private JSONArray resolvedEvents = new JSONArray();
    /**
     * eventMap holds every input event by its key, EVENT_ID followed by PRODUCT_ID;
     * resolvedEventMap holds those that kept at least one row.
     */
    private JSONObject eventMap = new JSONObject();
    private JSONObject resolvedEventMap = new JSONObject();

    public EventConflictResolver(JSONArray events) {
        try {
            if (events != null) {
                for (int i = 0; i < events.length(); i++) {
                    try {
                        JSONObject event = events.getJSONObject(i);
                        // Joining PRODUCT_ID keeps equal EVENT_IDs from different products apart;
                        // getRows stamps this same key on each row summary.
                        String eventId = event.optString("EVENT_ID", null) + event.get("PRODUCT_ID");
                        JSONArray rows = getRows(event);
                        // ROWS is reset on the caller's own event object, so the rebuilt events
                        // carry only surviving rows; the originals live on as ACTUAL_ROW in each
                        // summary.
                        event.put("ROWS", new JSONArray());
                        this.eventMap.put(eventId, event);
                        for (int j = 0; j < rows.length(); j++) {
                            JSONObject row = rows.getJSONObject(j);
                            checkAndAdd(row);
                        }
                    } catch (Exception e) {
                        out.log(Level.INFO, " ", e);
                    }
                }
                // Runs only after every row is filed, so each delete is compared against adds from
                // all events.
                resolveAddDeleteConflict();
                constructResolvedEvents();
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
    }

    public JSONArray getResolvedEvents() {
        return this.resolvedEvents;
    }

    /**
     * Add and delete rows clash with any held row of the same module whose unique columns match;
     * update rows clash only if they also change a common column. A newer incoming row takes the
     * first losing slot and later losers become NULL. If a held row wins, the incoming row is
     * dropped and any slot it took is nulled too. Example: A (100) and B (300) held, C (200)
     * matches both: C replaces A, then B wins, giving [NULL, B].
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
        // Rows of module ADSProductAPIs bypass conflict checks and are always appended.
        if (eventRow.has("MODULE_NAME") && eventRow.optString("MODULE_NAME").equalsIgnoreCase("ADSProductAPIs")) {
        	comparedRows.put(eventRow);
        }
        else{
	        for (int i = 0; i < comparedRows.length(); i++) {
	            if (comparedRows.get(i) == JSONObject.NULL) {
	                continue;
	            }
	            JSONObject existingRow = comparedRows.getJSONObject(i);
	            if (this.checkRowLevelConflict(eventRow, existingRow)) {
	                if (operation == 1 || operation == 3) {
	                    conflictExists = true;
	                    JSONObject resolvedRow = this.getResolvedRow(eventRow, existingRow);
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
	                } else {
	                    JSONObject existingChangedColumns = existingRow.getJSONObject("CHANGED_COLUMNS");
	                    JSONObject eventChangedColumns = eventRow.getJSONObject("CHANGED_COLUMNS");
	                    JSONArray changedColumnNames = eventChangedColumns.names();
	                    boolean updateConflictExists = false;
	                    for (int j = 0; changedColumnNames != null && j < changedColumnNames.length(); j++) {
	                        if (existingChangedColumns.has(changedColumnNames.optString(j, null))) {
	                            updateConflictExists = true;
	                            break;
	                        }
	                    }
	                    if (updateConflictExists) {
	                        conflictExists = true;
	                        JSONObject resolvedRow = this.getResolvedRow(eventRow, existingRow);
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
	        // A row that met any conflict is never appended here: it either already sits in a slot
	        // or was dropped.
	        if (!conflictExists) {
	            comparedRows.put(eventRow);
	        }
        }
    }

    /**
     * A missing ROWS array throws, and the constructor then skips the event.
     */
    private JSONArray getRows(JSONObject event) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray eventRows = event.getJSONArray("ROWS");
        for (int i = 0; i < eventRows.length(); i++) {
            JSONObject row = eventRows.getJSONObject(i);
            JSONObject convertedRow = convertRow(row);
            convertedRow.put("EVENT_ID", event.optString("EVENT_ID", null) + event.get("PRODUCT_ID"));
            result.put(convertedRow);
        }
        return result;
    }

    /**
     * Example: NAME changed from a to b and ID unchanged at 4, with ID unique for the module,
     * gives UNIQUE_COLUMNS {ID: 4} and CHANGED_COLUMNS {NAME: b}.
     */
    private JSONObject convertRow(JSONObject row) throws Exception {
        JSONObject result = new JSONObject();
        String moduleName = row.optString("MODULE_NAME", null);
        JSONObject uniqueColumns = new JSONObject();
        JSONObject changedColumns = new JSONObject();
        JSONArray columns = row.getJSONArray("COLUMNS");
        List<String> uniqueColumnsList = DBSyncModulesContainer.getUniqueModuleColumnsForModule(moduleName);
        for (int i = 0; i < columns.length(); i++) {
            JSONObject column = columns.getJSONObject(i);
            String columnName = column.optString("NAME", null);
            String value = column.optString("VALUE", null);
            String originalValue = column.optString("ORIGINAL_VALUE", null);
            if (uniqueColumnsList.contains(columnName)) {
                uniqueColumns.put(columnName, value);
            }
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

    /**
     * Compares the number before the first comma of each key; row wins only if strictly greater,
     * so keys starting 200 and 200 keep conflictingRow.
     */
    private JSONObject getResolvedRow(JSONObject row, JSONObject conflictingRow) throws Exception {
        JSONObject result;
        long rowTime = Long.parseLong(row.optString("EVENT_ID").split(",")[0]);
        long conflictingRowTime = Long.parseLong(conflictingRow.optString("EVENT_ID").split(",")[0]);
        if (rowTime > conflictingRowTime) {
            result = row;
        } else {
            result = conflictingRow;
        }
        return result;
    }

    /**
     * True only when the keys differ, the module names match, and every unique column of row1 has
     * the same value in row2; extra columns on row2 are not checked, and a row1 without unique
     * columns never conflicts.
     */
    private boolean checkRowLevelConflict(JSONObject row1, JSONObject row2) throws Exception {
        boolean result = false;
        if (!row1.optString("EVENT_ID").equals(row2.optString("EVENT_ID", null))
                && row1.optString("MODULE_NAME").equals(row2.optString("MODULE_NAME", null))) {
            JSONObject existingUniqueColumns = row1.getJSONObject("UNIQUE_COLUMNS");
            JSONObject eventUnqiueColumns = row2.getJSONObject("UNIQUE_COLUMNS");
            JSONArray columnNames = existingUniqueColumns.names();
            if (columnNames != null) {
                result = true;
                for (int j = 0; j < columnNames.length(); j++) {
                    String columnName = columnNames.optString(j, null);
                    if (!existingUniqueColumns.optString(columnName).equals(eventUnqiueColumns.optString(columnName,
                            null))) {
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * For each surviving delete, an older-or-equal matching add is nulled and the scan goes on; a
     * strictly newer add nulls the delete and stops that scan.
     */
    private void resolveAddDeleteConflict() throws Exception {
        for (int i = 0; i < deleteRows.length(); i++) {
            if (deleteRows.get(i) == JSONObject.NULL) {
                continue;
            }
            JSONObject deleteRow = deleteRows.getJSONObject(i);
            for (int j = 0; j < addRows.length(); j++) {
                if (addRows.get(j) == JSONObject.NULL) {
                    continue;
                }
                JSONObject addRow = addRows.getJSONObject(j);
                if (this.checkRowLevelConflict(addRow, deleteRow)) {
                    JSONObject resolvedRow = this.getResolvedRow(addRow, deleteRow);
                    if (resolvedRow != deleteRow) {
                        deleteRows.put(i, JSONObject.NULL);
                        break;
                    }
                    addRows.put(j, JSONObject.NULL);
                }
            }
        }
    }

    /**
     * Rows are regrouped adds first, then updates, then deletes, so within a rebuilt event they
     * may no longer follow their received order.
     */
    private void constructResolvedEvents() throws Exception {
        constructResolvedEvents(addRows);
        constructResolvedEvents(updateRows);
        constructResolvedEvents(deleteRows);
        this.sortResolvedEvents();
    }

    private void constructResolvedEvents(JSONArray rows) throws Exception {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.get(i) == JSONObject.NULL) {
                continue;
            }
            JSONObject row = rows.getJSONObject(i);
            String eventId = row.optString("EVENT_ID", null);
            JSONObject event;
            if (resolvedEventMap.has(eventId)) {
                event = resolvedEventMap.getJSONObject(eventId);
            } else {
                event = eventMap.getJSONObject(eventId);
                resolvedEventMap.put(eventId, event);
                resolvedEvents.put(event);
            }
            // accumulate appends to the ROWS array reset in the constructor, restoring each row as
            // originally received.
            event.accumulate("ROWS", row.getJSONObject("ACTUAL_ROW"));
        }
    }
    
    /**
     * Sorts ascending by the number before the first comma of each key, swapping in place; a parse
     * failure is logged and leaves the order as far as it got.
     */
    private void sortResolvedEvents(){
		try{
		    int eventArraySize = 0;
		    if(resolvedEvents != null){
		        long iTimeStamp, jTimeStamp = 0L;
		        JSONObject iEvent;
		        eventArraySize = resolvedEvents.length();
		        
		        if (eventArraySize > 0) {
		            for (int i = 0; i < eventArraySize - 1; i++) {
		                iTimeStamp = Long.parseLong(resolvedEvents.getJSONObject(i).optString("EVENT_ID").split(",")[0]);
		                for (int j = i + 1; j < eventArraySize; j++) {
		                    jTimeStamp = Long.parseLong(resolvedEvents.getJSONObject(j).optString("EVENT_ID").split(",")[0]);
		                    if (iTimeStamp > jTimeStamp) {
		                        iEvent = resolvedEvents.getJSONObject(i);
		                        resolvedEvents.put(i, resolvedEvents.getJSONObject(j));
		                        resolvedEvents.put(j, iEvent);
		                        iTimeStamp = jTimeStamp;
		                    }
		                }
		            }
		        }
		    }
		}catch(Exception e){
			out.log(Level.INFO,"Exception in EventConflictResolver:sortEvents:"+e.getMessage());
		}
	}
}
