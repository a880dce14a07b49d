/*
 * Pages through a report SelectQuery in batches of batchSize rows. It joins each base-table row
 * with its related rows into one JSON object, then renames the values to parameter names. The
 * constructor counts the rows, splits the query's tables into the base table and the rest, and
 * loads the first batch; setColVsParamNameMap must be called before next. processedCount is the
 * 1-based position of the next row, and serves both as the range start and as the bound in
 * hasNext.
 */
package com.calvodex.o365.server.datasource.report;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.collect.TreeMultimap;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.datasource.DataSourceReader;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReportSourceReader extends DataSourceReader {
	
	TreeMultimap<String, String> colVsParamNameMap;
	private int resultCount = 0;
	DataObject dataObject = null;
	int batchSize = 100;
	int processedCount = 1;
	List<String> tables = new ArrayList<>();
	String baseTableName;
	SelectQuery query;
	
	public ReportSourceReader(){
	}

	

	public int  getResultCount() {
		return resultCount;
	}

	public void setResultCount(int resultCount) {
		this.resultCount = resultCount;
	}
	
	void setTables() {
		for(Object t:query.getTableList()) {
			String tableName = ((Table)t).getTableAlias();
			tables.add(tableName);
		}
		// The query's first table is the base table; the others are matched to it row by row.
		baseTableName = tables.remove(0);
	}
	
	public ReportSourceReader(SelectQuery query) throws DataAccessException{
		this.query = query;
		resultCount = DBUtil.getUnmodifiedQueryCount(query);
		setTables();
		setDataObject();
	}
	
	public void setDataObject() throws DataAccessException {
		// Example: with 250 rows, batches start at 1, 101 and 201. After row 250, processedCount
		// is 251 and hasNext turns false.
		query.setRange(new Range(processedCount, batchSize));
		dataObject = CommonUtil.getPersistenceLite().get(query);
	}
	
	public void setColVsParamNameMap(TreeMultimap<String, String> colVsParamNameMap) {
		this.colVsParamNameMap = colVsParamNameMap;
		setPermittedParams(colVsParamNameMap.values());
	}

	@Override
	public Map<String, Object> nextAsMap() throws Exception {
		return null;
	}

	@Override
	public boolean hasNext() throws Exception {
		return processedCount <= resultCount;
	}	

	Join getJoin(String baseTable, String referenceTable){
		for(Object item : query.getJoins()) {
			Join j = (Join) item;
			if(j.getBaseTableAlias().equals(baseTable) && j.getReferencedTableAlias().equals(referenceTable)) {
				return j;
			}
		}
		return null; 
	}

	public JSONObject getNextRow() throws DataAccessException{
		// Each row handed out is deleted from the batch, so an empty base table means the batch is
		// used up and the next range is loaded.
		if(dataObject.size(baseTableName) <= 0) {
			setDataObject();
		}
		JSONObject row = new JSONObject();
		Row r = dataObject.getRow(baseTableName);
		DBUtil.rowToJsonUsingAlias(r, row);
		
		for(String t: tables) {
		Row r1 =	dataObject.getRow(t,r,getJoin(baseTableName, t));
		if(r1!=null)
		DBUtil.rowToJsonUsingAlias(r1, row);
		}
		dataObject.deleteRow(r);
		processedCount++;
		return row;
	}
	
	@Override
	public JSONObject next() throws Exception {
		JSONObject row = getNextRow();
		JSONObject inputObj = new JSONObject();
		// Values of the type columns go through DataHandler.getModifiedGroupType. A column missing
		// from the row maps to null, and putting null leaves that parameter out of the result.
		for(Map.Entry<String,String> colVsParam :colVsParamNameMap.entries()) {
			if(colVsParam.getKey().contains("RECIPIENT_TYPE_DETAILS") || colVsParam.getKey().contains("GROUP_TYPE") || colVsParam.getKey().contains("PRINCIPAL_TYPE")) {
				inputObj.put(colVsParam.getValue(), DataHandler.getModifiedGroupType(row.optString(colVsParam.getKey(), null)));
			}else {
				inputObj.put(colVsParam.getValue(), row.optString(colVsParam.getKey(),null));
			}
		}
		return inputObj;
	}

	@Override
	public void close() {
		
	}

}
