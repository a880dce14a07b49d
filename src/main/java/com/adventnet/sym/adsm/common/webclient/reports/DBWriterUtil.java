package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class DBWriterUtil {
	
	public static void createStringRows(final String tableName, final ArrayList attributeList, final Hashtable stringRowMap, final Properties prop, final Hashtable uiValues, final AbstractListener listener, final String tableKey, final String keyValue) throws Exception{
		createStringRows(tableName, attributeList, stringRowMap, prop, uiValues, listener, tableKey, keyValue, new Hashtable<String, String>());
	}
	
	/**
	 * Builds one table's rows for a bulk copy and stores them in stringRowMap under tableName as
	 * "ColumnOrder" plus "Rows". Row k of the list holds the k-th value of every multi-valued
	 * attribute. One extra row holds all single-valued attributes.
	 */
	public static void createStringRows(final String tableName, final ArrayList attributeList, final Hashtable stringRowMap, final Properties prop, final Hashtable uiValues, final AbstractListener listener, final String tableKey, final String keyValue, final Hashtable<String, String> additionalSingleRowVals) throws Exception{
		ArrayList multipleTableRowList=new ArrayList();
		String columnOrder="";
		ArrayList values = null;
		StringBuffer singleRowBuff = null;
		Integer relationalType = null;
		int multiColCount = 0;
		// Tables other than the listener's base table carry the key column first, so the key value
		// starts every row of such a table.
		if(!tableName.equalsIgnoreCase(listener.baseTableName))
		{
			columnOrder = tableKey;
		}
		
		for(int i = 0; i < attributeList.size(); i++){
			Properties p = (Properties)attributeList.get(i);
			String ldapName = (String)p.get("ATTRIB_LDAP_NAME");
			String columnName = (String)p.get("ATTRIB_COLUMN_NAME");
			relationalType = (Integer)p.get("RELATIONAL_TYPE");
			
			if(columnOrder == ""){
				columnOrder = columnName;
			}
			else{
				columnOrder = columnOrder + "," + columnName;//No I18N
			}
			Integer attributeId = (Integer)p.get("ATTRIB_ID");
			values = listener.getDBCustomizedValues(columnName, ldapName, prop);
			StringBuffer buf = new StringBuffer();
			// Relational type 1 means multi-valued. Each value goes into its own row, in step with
			// the matching row of earlier multi-valued attributes.
			if(relationalType.equals(new Integer(1))){
				buf.append("-");
				if(values != null && !values.isEmpty()){
					for (int k = 0; k < values.size(); k++)
					{
						 
						 StringBuffer multiRowBuff = null;
						 String value=null;
						 if(values.get(k)!=null)
						 {
							 value = values.get(k).toString();
						 }
						 // Reuse row k if an earlier attribute created it. Otherwise start a new
						 // row. If an earlier attribute had fewer values than this one, the new
						 // row gets "-" for that attribute's fields.
						 if(multipleTableRowList.size()>k)
						 {
							 String row = (String)multipleTableRowList.remove(k);
							 multiRowBuff = new StringBuffer(row);
						 }
						 else
						 {
							 multiRowBuff = newRowBuff(tableName, listener, keyValue);
							 for (int m = 0; m < multiColCount; m++)
							 {
								 multiRowBuff.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER + EscapeUtil.getEscapedQuotedString("-"));//No I18N
							 }
						 }
						 multiRowBuff.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
						 if(value != null)
						 {
							 multiRowBuff.append(EscapeUtil.getEscapedQuotedString(value));
						 }
						 else
						 {
							 multiRowBuff.append(EscapeUtil.getEscapedQuotedString("-"));//No I18N
						 }
						 multipleTableRowList.add(k,multiRowBuff.toString());
					 }	// add first value to the column
					for (int k = values.size(); k < multipleTableRowList.size(); k++)
					{
						multipleTableRowList.set(k, (String)multipleTableRowList.get(k) + QueueUtil.COPY_FILE_TO_DB_DELIMITER + EscapeUtil.getEscapedQuotedString("-"));//No I18N
					}
					multiColCount++;
					// The UI shows "-" followed by the first value, e.g. "-alice" for values
					// [alice, bob].
					buf.append(values.get(0));
				}
				else
				{
					if(singleRowBuff==null){
						singleRowBuff=newRowBuff(tableName, listener, keyValue);
					}
					 singleRowBuff.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER+ EscapeUtil.getEscapedQuotedString("-"));//No I18N
					 buf.append("-");
				}
			}else{
				if(singleRowBuff==null){
					singleRowBuff=newRowBuff(tableName, listener, keyValue);
				}
				singleRowBuff.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
				if(values != null && !values.isEmpty()){
					singleRowBuff.append(EscapeUtil.getEscapedQuotedString(values.get(0)));
					buf.append(values.get(0));
				}else{
					singleRowBuff.append(EscapeUtil.getEscapedQuotedString("-"));//No I18N 
					buf.append("-");
				}
			}
			uiValues.put(attributeId, buf.toString());
		}
		
		// singleRowBuff is null here when every attribute took the multi-valued path with values,
		// or when attributeList is empty. In the first case each extra column goes on every
		// multi-valued row; in the second a row is created for the extra columns.
		for (String columnName : additionalSingleRowVals.keySet()) {
			String value = additionalSingleRowVals.get(columnName);
			columnOrder = columnOrder + "," + columnName;
			if(singleRowBuff==null && !multipleTableRowList.isEmpty()){
				for (int k = 0; k < multipleTableRowList.size(); k++)
				{
					multipleTableRowList.set(k, (String)multipleTableRowList.get(k) + QueueUtil.COPY_FILE_TO_DB_DELIMITER + EscapeUtil.getEscapedQuotedString(value));
				}
				continue;
			}
			if(singleRowBuff==null){
				singleRowBuff=newRowBuff(tableName, listener, keyValue);
			}
			singleRowBuff.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
			singleRowBuff.append(EscapeUtil.getEscapedQuotedString(value));
		}
		
		// The single-valued row is appended last, after all multi-value rows.
		if(singleRowBuff != null){
			multipleTableRowList.add(singleRowBuff.toString());
		}
		
		Hashtable colVsRowsMap = new Hashtable();
		colVsRowsMap.put("ColumnOrder", columnOrder);//No I18N
		colVsRowsMap.put("Rows", multipleTableRowList);//No I18N
		stringRowMap.put(tableName, colVsRowsMap);//No I18N
		
	}

	// A new row buffer, starting with the key value for tables other than the listener's base table.
	private static StringBuffer newRowBuff(final String tableName, final AbstractListener listener, final String keyValue) {
		StringBuffer rowBuff = new StringBuffer();
		if(!tableName.equalsIgnoreCase(listener.baseTableName))
		{
			rowBuff.append(EscapeUtil.getEscapedQuotedString(keyValue));
		}
		return rowBuff;
	}
}
