/*
 * Records and reads rows of the ADSMImportExportAudit table, where each row describes one import
 * or export of data, flagged by IS_IMPORT. auditDataFlow inserts a row and returns its generated
 * AUDIT_ID, which callers can later pass to updateExportAuditRow to change one column on those
 * rows. getImportExportResult and getImportExportData read sorted rows and build one map or JSON
 * object per row, formatting AUDIT_TIME as a date, RECORD_COUNT as text and looking other values
 * up in the resource bundle. getSearchValues lists the distinct values of one column behind a
 * placeholder entry. Every method catches exceptions, prints the trace and returns its default or
 * partly built result.
 */
package com.adventnet.sym.adsm.common.server.audit;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataImportExportAudit {
	/**
	 * Returns 0 when anything throws, so callers get 0 rather than an exception on a failed
	 * insert.
	 */
	public static Long auditDataFlow(Long auditTime, Long loginId, String technicianName, String hostName, String moduleName, String actionCategory, Integer actionId, String mailIds, Boolean isImport, String fileName, String fileType, String location, Integer recordCount) {
		Long auditId = 0l;
		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("ADSMImportExportAudit");
			row.set("AUDIT_TIME", auditTime);
			row.set("LOGIN_ID", loginId);
			row.set("TECHNICIAN_NAME", technicianName);
			row.set("HOST_NAME", hostName);
			row.set("MODULE_NAME",moduleName);
			row.set("ACTION_CATEGORY",actionCategory);
			row.set("ACTION_ID",actionId);
			row.set("FILE_NAME",fileName);
			row.set("FILE_TYPE",fileType);
			row.set("LOCATION",location);
			// A mail list of exactly "[]" is stored as "-"; null and any other text are stored
			// unchanged.
			if(mailIds != null && mailIds.equals("[]")){
				row.set("MAIL_IDS","-");
			}
			else{
				row.set("MAIL_IDS",mailIds);
			}
			row.set("IS_IMPORT",isImport);
			row.set("RECORD_COUNT",recordCount);
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
			// The key is read from the same Row after add, relying on the persistence add to fill
			// the generated AUDIT_ID into it.
			auditId = (Long) row.get("AUDIT_ID");
		}catch (Exception e) {
			e.printStackTrace();
		}
		return auditId;
	}
	/**
	 * Sets the same column to the same value on every row whose AUDIT_ID is in auditIds; the
	 * column name is passed straight to Row.set.
	 */
	public static void updateExportAuditRow(List auditIds,String column, Object value){
		try {
			
			// 8: IN comparator
			Criteria c = new Criteria(Column.getColumn("ADSMImportExportAudit", "AUDIT_ID"), auditIds.toArray(), 8);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMImportExportAudit", c);
			// When no row matches, no update call is made at all.
			if (!dataObject.isEmpty()) {
				Iterator it = dataObject.getRows("ADSMImportExportAudit");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    row.set(column, value);   
                    dataObject.updateRow(row); 
				}
                // A single update call writes all rows changed in the loop.
                CommonUtil.getPersistence().update(dataObject);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return ;
	}
	/**
	 * Merges the non-null columns of every matching row into one map, so a later row overwrites an
	 * earlier one's value for the same column; with two matches whose FILE_NAME is a then b, the
	 * map holds b.
	 */
	public static Map getDataFlowDetails(Criteria criteria) {
		Map detailsMap = new HashMap();
			try {
				DataObject datobject = CommonUtil.getPersistence().get("ADSMImportExportAudit", criteria);
				Iterator it = datobject.getRows("ADSMImportExportAudit");
				while (it.hasNext()) {
					Row r = (Row) it.next();
					List columnNames = r.getColumns();
					for (int i=0;i< columnNames.size(); i++ ) {
						String columnName = (String) columnNames.get(i);
						if (r.get(columnName) != null ){
							detailsMap.put(columnName,r.get(columnName));
						}
					}}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		return detailsMap;
	}
	
	/**
	 * Returns every matching row with no paging; each Hashtable holds "uniqueId" plus one entry
	 * per attribute, keyed by the Integer ATTRIB_ID rather than by column name.
	 */
	public static ArrayList getImportExportResult(ArrayList attributeList, boolean sortingOrder, String sortCol, Criteria crit, Long loginId, AdventNetResourceBundle rb){
		ArrayList resultList = new ArrayList();
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMImportExportAudit"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(crit);
			query.addSortColumn(new SortColumn("ADSMImportExportAudit", sortCol, sortingOrder));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()){
				java.util.Iterator it=dataObject.getRows("ADSMImportExportAudit");
				while(it.hasNext()){
					Row r=(Row)it.next();
					Hashtable result = new Hashtable();
					result.put("uniqueId", (Long)r.get("AUDIT_ID"));
					for(int i=0;i<attributeList.size();i++){
						Properties prop = (Properties)attributeList.get(i);
						Integer id = (Integer)prop.get("ATTRIB_ID");
						String columnName = (String) prop.get("ATTRIB_COLUMN_NAME");
						if(columnName.equalsIgnoreCase("AUDIT_TIME")){
							result.put(id, DateTimeUtil.formatDate((Long)r.get(columnName),loginId));
						}
						else if (columnName.equalsIgnoreCase("RECORD_COUNT")){
							// RECORD_COUNT is cast to Long and turned into decimal text, so 25
							// becomes "25".
							Long value = (Long)r.get(columnName);
							result.put(id,Long.toString(value));
						}
						else{
							// Every other column is read as a String and used as a bundle key, so
							// stored keys come back as localized text.
							result.put(id, rb.getString((String)r.get(columnName)));
						}
					}
					resultList.add(result);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return resultList;
	}
	/**
	 * Same row conversion as getImportExportResult, but paged by Range(startIndex, numOfObjects)
	 * and keyed by the COLUMN_NAME from each HashMap in cols.
	 */
	public static JSONArray getImportExportData(Long loginId,ArrayList cols,Criteria crit,int startIndex,int numOfObjects,String sortCol, boolean sortingOrder, AdventNetResourceBundle rb){
		JSONArray resultList = new JSONArray();
		try {
			SelectQuery query =new SelectQueryImpl(Table.getTable("ADSMImportExportAudit"));
			query.addSelectColumn(Column.getColumn(null, "*")); 
			query.setCriteria(crit);
			query.setRange(new Range(startIndex, numOfObjects));
			query.addSortColumn(new SortColumn("ADSMImportExportAudit",sortCol,sortingOrder));
			DataObject dataObject=CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()){
				java.util.Iterator it=dataObject.getRows("ADSMImportExportAudit");
				while(it.hasNext()){
					Row r=(Row)it.next();
					JSONObject result = new JSONObject();
					result.put("uniqueId", (Long)r.get("AUDIT_ID"));
					for(int i=0;i<cols.size();i++){
						HashMap columnProp = (HashMap)cols.get(i);
						String columnName = (String)columnProp.get("COLUMN_NAME");
						if(columnName.equalsIgnoreCase("AUDIT_TIME")){
							result.put(columnName,DateTimeUtil.formatDate((Long)r.get(columnName),loginId));
						}
						else if(columnName.equalsIgnoreCase("RECORD_COUNT")){
							Long value = (Long)r.get(columnName);
							result.put(columnName,Long.toString(value));
						}
						else{
							result.put(columnName,rb.getString((String) r.get(columnName)));
						}
					}
					// An exception on a later row leaves the rows added so far in the returned
					// array.
					resultList.put(result);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}
	/**
	 * The first entry is always the placeholder with an empty value; after it comes one entry per
	 * distinct value of columnName among rows whose IS_IMPORT equals isImport, with the raw value
	 * and its localized label.
	 */
	public static JSONArray getSearchValues(String columnName,boolean isImport,AdventNetResourceBundle rb){
		JSONArray list = new JSONArray();
		Connection connection=null;
		DataSet dataSet=null;
		try {
			JSONObject defaultSel = new JSONObject();
			defaultSel.put("label","admp.common.text.select_option");
			defaultSel.put("value","");
			list.put(defaultSel);
			SelectQuery query=new SelectQueryImpl(Table.getTable("ADSMImportExportAudit"));
			// 0: EQUAL comparator
			query.setCriteria(new Criteria(Column.getColumn("ADSMImportExportAudit","IS_IMPORT"),Boolean.valueOf(isImport), 0));
			query.addSelectColumn(Column.getColumn("ADSMImportExportAudit", columnName).distinct());
			
			RelationalAPI relAPI = RelationalAPI.getInstance();
			// The query runs on a raw connection from RelationalAPI, so the data set and
			// connection must be closed, which the finally block does on every path.
			connection=relAPI.getConnection();
			dataSet = relAPI.executeQuery(query,connection);
			while (dataSet.next()) {
				String keyValue = (String) dataSet.getValue(1);
				String value = rb.getString((String)dataSet.getValue(1));
				JSONObject prop = new JSONObject();
				prop.put("value",keyValue);
				prop.put("label",value);
				list.put(prop);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			// The finally block still closes resources before this return.
			return list;
		}finally{
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		} 
	return list;
	}
}
