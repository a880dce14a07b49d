package com.calvodex.ads.fw.grc.util;

import com.calvodex.ads.fw.common.javax.util.ThrowingFunction;
import com.calvodex.ads.fw.common.legofw.personalize.LegoUserPreferenceHandler;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExportUtils {
	private static final Logger LOGGER = Logger.getLogger(ExportUtils.class.getName());

	private static final String ATTRIB_DISP_NAME = "ATTRIB_DISP_NAME";
	private static final String ATTRIB_COLUMN_NAME = "ATTRIB_COLUMN_NAME";
	private static final String RELATIONAL_TYPE = "RELATIONAL_TYPE";
	private static final int EXPORT_BATCH_SIZE = 5000;

	/**
	 * Paginated fetch: calls fetcher in batches of EXPORT_BATCH_SIZE until exhausted.
	 * Each batch is: fetcher.apply(new ADSPagination(startIndex, EXPORT_BATCH_SIZE)), with startIndex starting at 1.
	 * Collects all JSONArray rows and returns merged result.
	 * Stops when fetcher returns null, an empty JSONArray, or fewer rows than EXPORT_BATCH_SIZE.
	 *
	 * @param fetcher Function that accepts ADSPagination and performs the actual paginated fetch.
	 */
	public static JSONArray fetchAllInBatches(ThrowingFunction<ADSPagination, JSONArray, Exception> fetcher) throws Exception {
		JSONArray resultArray = new JSONArray();
		// Pages are 1-based. With a batch size of 5000, the requests start at 1, 5001, 10001 and
		// so on.
		int startIndex = 1;

		while (true) {
			ADSPagination pagination = new ADSPagination(startIndex, EXPORT_BATCH_SIZE);
			JSONArray batch = fetcher.apply(pagination);

			if (batch == null || batch.isEmpty()) {
				break;
			}

			for (int i = 0; i < batch.length(); i++) {
				resultArray.put(batch.get(i));
			}

			// A short batch is taken as the last page, which saves one extra call. When the total
			// is an exact multiple of 5000, one more call is made that returns an empty batch.
			if (batch.length() < EXPORT_BATCH_SIZE) {
				break;
			}

			startIndex += EXPORT_BATCH_SIZE;
		}

		return resultArray;
	}

	/**
	 * Reads user preference for the given list page key.
	 * If not found or empty, returns the default columns from the provided cache.
	 * If found, resolves preferred column names against the cache.
	 */
	public static ArrayList<HashMap<String, Object>> getColumnsWithPreference(ColumnCache cache, String tableName) {
		// The copy is made before the preference lookup so every fallback path returns a list that
		// is separate from the cache.
		ArrayList<HashMap<String, Object>> defaultColumns = cache.copyColumns();

		try {
			JSONObject preference = LegoUserPreferenceHandler.getLegoUserPreference(tableName);
			if (preference == null || !preference.has("viewColumns")) {
				return defaultColumns;
			}

			JSONArray preferredColumns = preference.getJSONArray("viewColumns");
			if (preferredColumns.isEmpty()) {
				return defaultColumns;
			}

			ArrayList<HashMap<String, Object>> filteredColumns = new ArrayList<>();
			// Preference order is kept. Names the cache does not know are skipped silently.
			for (int i = 0; i < preferredColumns.length(); i++) {
				HashMap<String, Object> column = cache.getColumnByName(preferredColumns.getString(i));
				if (column != null) {
					filteredColumns.add(column);
				}
			}
			// If none of the preferred names match, the defaults are used rather than an empty
			// column set.
			if (filteredColumns.isEmpty()) {
				return defaultColumns;
			}
			return filteredColumns;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error fetching user preferences for columns, falling back to default columns", e);
			return defaultColumns;
		}
	}

	/**
	 * Creates a column definition HashMap.
	 * Uses relational type 0.
	 */
	public static HashMap<String, Object> createColumnDef(String displayName, String attribColumnName) {
		// Defaults the relational type to 0.
		return createColumnDef(displayName, attribColumnName, 0);
	}

	/**
	 * Creates a column definition HashMap.
	 */
	public static HashMap<String, Object> createColumnDef(String displayName, String attribColumnName, int relationalType) {
		HashMap<String, Object> columnDef = new HashMap<>();
		columnDef.put(ATTRIB_DISP_NAME, displayName);
		columnDef.put(ATTRIB_COLUMN_NAME, attribColumnName);
		columnDef.put(RELATIONAL_TYPE, relationalType);
		return columnDef;
	}

	/**
	 * Thread-safe (read-only after construction) column cache backed by an ArrayList for ordered access
	 * and a HashMap keyed on column name for O(1) lookup when resolving preferences.
	 */
	public static final class ColumnCache {
		private final ArrayList<HashMap<String, Object>> columns;
		private final HashMap<String, HashMap<String, Object>> columnByName;

		/**
		 * Takes ownership of the input list. Builds an index Map for O(1) column lookup by name.
		 */
		public ColumnCache(ArrayList<HashMap<String, Object>> columns) {
			// The list is not copied, so later changes by the caller to this list would bypass the
			// name index.
			this.columns = columns;
			this.columnByName = new HashMap<>();
			for (HashMap<String, Object> column : columns) {
				// Columns with the same ATTRIB_COLUMN_NAME collide, and only the last one can be
				// found by name. A column missing the key is indexed under null.
				columnByName.put((String) column.get(ATTRIB_COLUMN_NAME), column);
			}
		}

		/**
		 * Returns a shallow copy of the columns list.
		 * The outer ArrayList is new; inner column maps are the same references.
		 * If a caller mutates the list structure (add/remove entries), the cache is protected.
		 * If a caller mutates a column's internal map (e.g., put entries), the cache is still affected.
		 */
		public ArrayList<HashMap<String, Object>> copyColumns() {
			return new ArrayList<>(columns);
		}

		/**
		 * O(1) lookup by column name. Returns null if not found.
		 */
		public HashMap<String, Object> getColumnByName(String name) {
			return columnByName.get(name);
		}
	}
}
