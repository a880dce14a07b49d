/*
 * Carries the outcome of a key-based search: a list of matched strings with a total match count,
 * plus an optional row list and a client-ready JSON array that callers attach through setters. The
 * strings and count sit in a nested holder that is fixed at construction. The row list and JSON
 * array stay null until set. getEmptyResultSet gives an instance whose strings and row list are
 * empty and whose count is zero.
 */
package com.calvodex.ads.fw.table.datasource;

import com.adventnet.ds.query.Column;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;

public class KeyBasedSearchResult {
	
	private ResultObject results;
	
	/**
	 * Null after the public constructor; getEmptyResultSet sets it to an empty list.
	 */
	private LinkedList<HashMap<Column,Object>> resultList = null;
	
	private JSONArray resultArrayForClient = null;
	
	public static KeyBasedSearchResult getEmptyResultSet(){
		KeyBasedSearchResult result = new KeyBasedSearchResult();
		result.setResultList(new LinkedList<HashMap<Column, Object>>());
		return result;
	}
	
	private KeyBasedSearchResult() {
		results = new ResultObject();
	}
	
    public KeyBasedSearchResult(List resultStrings, long totalCount) {
        results = new ResultObject(resultStrings, totalCount);
    }
    
    public void setResultList(LinkedList<HashMap<Column,Object>> tableData){
    	resultList = Objects.requireNonNull(tableData);
    }
    
    public JSONArray getResultArrayForClient(){
    	return resultArrayForClient;
    }
    
    public void setResultArrayForClient(JSONArray arrayForClient){
    	resultArrayForClient = arrayForClient;
    }
    
	public LinkedList<HashMap<Column,Object>> getResultList(){
    	return resultList;
    }
    
    public long getTotalCount(){
        return results.getTotalCount();
    }
    
    /**
     * isEmpty looks at the matched strings and isDBResultEmpty at the count, so an instance built
     * with an empty list and a count of 5 is empty here but not DB-empty.
     */
    public boolean isEmpty(){
        return results.getResults().isEmpty();
    }
    
    public boolean isDBResultEmpty(){
        return results.totalCount == 0;
    }
    
    public List<String> getSearchedList(){
   		return this.results.getResults();
    }
    
    class ResultObject {
        private List<String> resultStrings;
        private long totalCount;
                
        ResultObject(){
            resultStrings = new ArrayList<>();
            totalCount = 0;
        }
        
        /**
         * A null list fails here with NullPointerException; the count is kept as given, without
         * any check.
         */
        ResultObject(List resultStrings, long totalCount) {
            this.resultStrings =  Objects.requireNonNull(resultStrings);
            this.totalCount = totalCount;
        }
        
        List<String> getResults() {
           return resultStrings;
        }
        
        long getTotalCount() {
            return this.totalCount;
        }          
    }
}
