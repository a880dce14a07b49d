package com.calvodex.o365.server.profiles.queryprofile.datasource;

import com.calvodex.o365.server.dataprocessor.datasource.DataSource;
import com.calvodex.o365.server.datasource.DataSourceReader;
import com.calvodex.o365.server.profiles.queryprofile.ProfileQuery;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.rules.Operator;

import java.util.Map;

import org.json.JSONObject;

/**
 * The rows of one query of a query profile, read page by page (RECORDS_PER_PAGE rows a page) and
 * handed to the query's operations.
 */
public class QueryProfileDataSource extends DataSource {

	private final ProfileQuery query;

	public QueryProfileDataSource(ProfileQuery query, String sourceName) {
		super(sourceName, QUERYPROFILE_SOURCE, query.getOperations());
		this.query = query;
	}

	@Override
	public DataSourceReader readObjects() {
		return new QueryProfileReader();
	}

	private class QueryProfileReader extends DataSourceReader {

		private QueryResult result = null;
		private int rowsRead = 0;
		private int pageRows = 0;
		private boolean hasPendingRow = false;
		private boolean isExhausted = false;

		/**
		 * Closes the previous page's result first, so at most one result is open; the next page
		 * starts after the rows already handed out (rowsRead + 1).
		 */
		private void fetchPage() {
			closeResult();
			query.setRange(rowsRead + 1, RECORDS_PER_PAGE);
			query.setPageOperation(Operator.NEXT);
			result = query.execute();
			pageRows = 0;
		}

		@Override
		public boolean hasNext() throws Exception {
			// A row found by an earlier call and not yet taken is reported again, so repeated
			// hasNext calls never move the cursor past it.
			if (hasPendingRow) {
				return true;
			}
			if (isExhausted) {
				return false;
			}
			if (result == null) {
				fetchPage();
			}
			if (result != null && result.next()) {
				pageRows++;
				hasPendingRow = true;
				return true;
			}
			// Only a full page can have a successor; a shorter one ends the rows. When the total
			// is a multiple of RECORDS_PER_PAGE, one more, empty, page is run.
			if (result != null && pageRows == RECORDS_PER_PAGE) {
				fetchPage();
				if (result != null && result.next()) {
					pageRows++;
					hasPendingRow = true;
					return true;
				}
			}
			// From here on hasNext answers false without running the query again.
			isExhausted = true;
			closeResult();
			return false;
		}

		@Override
		public Map<String, Object> nextAsMap() throws Exception {
			if (!hasNext()) {
				return null;
			}
			hasPendingRow = false;
			// Counts rows taken, which fixes where the next page starts.
			rowsRead++;
			return result.getAsMap();
		}

		@Override
		public JSONObject next() throws Exception {
			Map<String, Object> row = nextAsMap();
			return row == null ? null : new JSONObject(row);
		}

		private void closeResult() {
			if (result != null) {
				result.closeConnection();
				result = null;
			}
		}

		@Override
		public void close() {
			closeResult();
			isExhausted = true;
		}
	}
}
