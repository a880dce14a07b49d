/*
 * Carries the outcome of the two-step key search in DBDataSource: the inner ResultObject keeps the
 * matched keys and the total match count from the first pass, and setResultList later attaches the
 * rows fetched for those keys.
 */
package com.calvodex.ads.fw.common.db.datasource;

import com.adventnet.ds.query.Column;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;

/**
 * KeyBasedSearchResult is a POJO holding autocomplete or search result's list.
 * 
 * 
 */
public class KeyBasedSearchResult {

	private ResultObject results;

	/**
	 * Stays null until setResultList is called; getEmptyResultSet sets it to an empty list.
	 */
	private LinkedList<HashMap<Column, Object>> resultList = null;

	private JSONArray resultArrayForClient = null;

	public static KeyBasedSearchResult getEmptyResultSet() {
		KeyBasedSearchResult result = new KeyBasedSearchResult();
		result.setResultList(new LinkedList<HashMap<Column, Object>>());
		return result;
	}

	/**
	 * Used only by getEmptyResultSet, leaving no keys and a zero count.
	 */
	private KeyBasedSearchResult() {
		results = new ResultObject();
	}

	public KeyBasedSearchResult(List resultStrings, long totalCount) {
		results = new ResultObject(resultStrings, totalCount);
	}

	public void setResultList(LinkedList<HashMap<Column, Object>> tableData) {
		// A null list throws here, so once set the rows are never null.
		resultList = Objects.requireNonNull(tableData);
	}

	public JSONArray getResultArrayForClient() {
		return resultArrayForClient;
	}

	public void setResultArrayForClient(JSONArray arrayForClient) {
		this.resultArrayForClient = arrayForClient;
	}

	public LinkedList<HashMap<Column, Object>> getResultList() {
		return resultList;
	}

	public long getTotalCount() {
		return results.getTotalCount();
	}

	public boolean isEmpty() {
		return results.getResults().isEmpty();
	}

	/**
	 * Differs from isEmpty when offset skips every match: five matches at offset 10 keep no keys
	 * but totalCount is 5, so isEmpty is true and this is false.
	 */
	public boolean isDBResultEmpty() {
		return results.totalCount == 0;
	}

	public List<String> getSearchedList() {
		return results.getResults();
	}

	class ResultObject {
		private List<String> resultStrings;
		private long totalCount;

		ResultObject() {
			this.resultStrings = new ArrayList<String>();
			this.totalCount = 0;
		}

		ResultObject(List resultStrings, long totalCount) {
			this.resultStrings = Objects.requireNonNull(resultStrings);
			this.totalCount = totalCount;
		}

		List<String> getResults() {
			return this.resultStrings;
		}

		long getTotalCount() {
			return this.totalCount;
		}
	}
}
