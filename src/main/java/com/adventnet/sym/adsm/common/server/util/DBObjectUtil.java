/*
 * Merges batches of directory-object rows, keyed by a GUID-like key column, into persistence
 * tables and reads them back for reports. addOrUpdate loads the stored base-table rows for the
 * given keys and merges the incoming rows through add, then does the same for every other table
 * through processTables, then replaces or merges relational tables through processRTTables. New
 * rows pass through updateOnlyLLT and stored rows through updateRowValues and checkNewValues,
 * which keep the larger of the old and new logon and bad-password values. getObjects runs one
 * left-joined select and fillResult maps each result row to values keyed by attribute id;
 * modifyUserDetails copies user attribute lists, filling the password value from
 * ADSMUserGeneralDetails for report 1019.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.reports.ReportQueue;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

public class DBObjectUtil {

    /**
     * tableRowMap and relationalMap map a table name to an ArrayList of Row objects. The base
     * table is written first, then the other tables, then the relational tables. A guidList of 3
     * keys gives one IN criteria with 3 values, and that criteria scopes every read and delete
     * below.
     */
    public static void addOrUpdate(String baseTableName, String keyColumnName, ArrayList guidList, Hashtable tableRowMap, Hashtable relationalMap) {
        try {
            // guidList elements must be Strings; a ClassCastException is caught at the end and
            // nothing is written.
            String[] guids = new String[guidList.size()];
            for (int i =0; i < guidList.size(); i++) {
                guids[i] = (String) guidList.get(i);
            }
            Column col = Column.getColumn(baseTableName, keyColumnName);
            Criteria crit = new Criteria(col, guids, QueryConstants.IN);
            ReportQueue.reportLogger.log(Level.INFO, "Checking the old Values for the table to the SIDs Count "+guidList.size());
            // This single read of the stored base rows is what add searches to choose between
            // insert and update.
            DataObject baseDataObj=CommonUtil.getPersistence().get(baseTableName, crit);
            // If tableRowMap has no entry for baseTableName, add writes nothing and the steps that
            // follow still run.
            add(baseDataObj,baseTableName, tableRowMap, keyColumnName);
            // processTables skips baseTableName (case-insensitive), so the base rows merged above
            // are not merged a second time.
            processTables(baseTableName, keyColumnName, guids, tableRowMap);
            processRTTables(keyColumnName, guids, relationalMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every row of tableName whose key column equals any of the given keys, using one
     * delete by criteria rather than loading the rows first.
     */
    public static void deleteRTValues(String tableName, String keyColumnName, ArrayList guidList) {
        try {
            String[] guids = new String[guidList.size()];
            for (int i =0; i < guidList.size(); i++) {
                guids[i] = (String) guidList.get(i);
            }
            Column col = Column.getColumn(tableName, keyColumnName);
            Criteria crit = new Criteria(col, guids, QueryConstants.IN);
            CommonUtil.getPersistence().delete(crit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The whole loop sits in one try, so a failure on one table skips the rest. Hashtable
     * enumeration has no defined order, so tables are merged in no fixed sequence.
     */
    public static void processTables(String baseTableName, String keyColumnName, String[] guids, Hashtable h) {
        try {
            for(Enumeration e = h.keys(); e.hasMoreElements();) {
                String tableName = (String) e.nextElement();
                if (tableName.equalsIgnoreCase(baseTableName)) {
                    continue;
                }
                Criteria crit = new Criteria(Column.getColumn(tableName, keyColumnName), guids, QueryConstants.IN);
                DataObject dataObj=CommonUtil.getPersistence().get(tableName, crit);
                add(dataObj, tableName, h, keyColumnName);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The criteria is rebuilt per table, so every table in h must have keyColumnName.
     */
    public static void processRTTables(String keyColumnName, String[] guids, Hashtable h) {
        boolean inTransaction = false;
        try {
            for(Enumeration e = h.keys(); e.hasMoreElements();) {
                String tableName = (String) e.nextElement();
                ArrayList list = (ArrayList) h.get(tableName);
                Criteria crit = new Criteria(Column.getColumn(tableName, keyColumnName), guids, QueryConstants.IN);
                DataObject dataObj = null;
                // Every table except the two permission tables is replaced: its stored rows for
                // the keys are deleted and the incoming rows go into an empty DataObject. The two
                // permission tables keep their stored rows and have the incoming rows merged into
                // them.
                if (!tableName.equalsIgnoreCase("ADSMPermissionDetails") && !tableName.equalsIgnoreCase("ADSMSubnetPermissionDetails")) {
                    // The transaction opens before the delete and commits only after the update
                    // below, so the delete and the reinsert take effect together or are rolled
                    // back together.
                    DataAccess.getTransactionManager().begin();
                    inTransaction = true;
                    CommonUtil.getPersistence().delete(crit);
                    dataObj = CommonUtil.getPersistence().constructDataObject();
                } else {
                    dataObj = CommonUtil.getPersistence().get(tableName, crit);
                }
                // The match criteria uses every column whose value is not generated by the
                // database and is non-null in the incoming row. For a row with OBJECT_GUID=g1,
                // GROUP_ID=5 and a generated ID, it becomes OBJECT_GUID=g1 AND GROUP_ID=5.
                TableDefinition ta = MetaDataUtil.getTableDefinitionByName(tableName);
                ArrayList columns = (ArrayList) ta.getColumnNames();
                for (int i = 0; i < list.size(); i++) {
                    Row r = (Row) list.get(i);
                    Criteria criteria = null;
                    for (int j = 0; j < columns.size(); j++) {
                        String columnName = (String) columns.get(j);
                        ColumnDefinition coldefn = ta.getColumnDefinitionByName(columnName);
                        if (coldefn.getUniqueValueGeneration() == null) {
                            Object columnValue = r.get(columnName);
                            if (columnValue != null) {
                                if (criteria == null) {
                                    criteria = new Criteria(Column.getColumn(tableName, columnName), columnValue, QueryConstants.EQUAL);
                                } else {
                                    criteria = criteria.and(new Criteria(Column.getColumn(tableName, columnName), columnValue, QueryConstants.EQUAL));
                                }
                            }
                        }
                    }
                    // In replace mode dataObj holds only rows added earlier in this loop, so a
                    // match means a repeated incoming row. In merge mode a match can be a stored
                    // row. Either way the matched row is passed to updateRow as it is, and the
                    // incoming row's values are not copied into it.
                    Row oldRow = dataObj.getRow(tableName, criteria);
                    if (oldRow == null) {
                        dataObj.addRow(r);
                    } else {
                        dataObj.updateRow(oldRow);
                    }
                }
                ReportQueue.reportLogger.log(Level.INFO, "Adding the new Values to the table "+tableName);
                CommonUtil.getPersistence().update(dataObj);
                // Clearing the flag after the commit keeps a later failure on a permission table
                // from rolling back a table that is already committed.
                if (inTransaction) {
                    DataAccess.getTransactionManager().commit();
                    inTransaction = false;
                }
                ReportQueue.reportLogger.log(Level.INFO, "After adding the new Values to the table"+tableName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only the transaction of the table being processed is rolled back; earlier tables
            // stay committed.
            if (inTransaction) {
                try {
                    DataAccess.getTransactionManager().rollback();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    /**
     * Each incoming row is looked up in obj. New rows are passed through updateOnlyLLT and added;
     * stored rows get the new values merged by updateRowValues and are marked for update. One
     * update call then persists the whole table.
     */
    public static void add(DataObject obj, String tableName, Hashtable h, String tableKey) {
        try {
            if (h.containsKey(tableName)) {
                ArrayList list = (ArrayList) h.get(tableName);
                for (int i = 0; i < list.size(); i++) {
                    Row r = (Row) list.get(i);
                    Row oldRow = null;
                    if (tableKey.equalsIgnoreCase("OBJECT_GUID")) {
                        // With OBJECT_GUID as key, the incoming Row itself is the lookup argument;
                        // any other key is matched by its value alone.
                        oldRow = obj.getRow(tableName, r);
                    } else {
                        Object colValue = r.get(tableKey);
                        Criteria crit = new Criteria(Column.getColumn(tableName, tableKey), colValue, QueryConstants.EQUAL);
                        oldRow = obj.getRow(tableName, crit);
                    }
                    if (oldRow == null) {
                        updateOnlyLLT(r, tableName);
                        obj.addRow(r);
                    } else {
                        updateRowValues(oldRow, r, tableName);
                        obj.updateRow(oldRow);
                    }
                }
                ReportQueue.reportLogger.log(Level.INFO, "Adding the new Values to the table "+tableName);
                // Rows are written only after the whole list is processed, so an exception midway
                // leaves this table unwritten.
                CommonUtil.getPersistence().update(obj);
                ReportQueue.reportLogger.log(Level.INFO, "After adding the new Values to the table"+tableName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares a row about to be inserted: if any logon column is in its changed set,
     * LAST_LOGON_TIME (and DAYS_SINCE_LAST_LOGON when present) gets the chosen logon value. For
     * LAST_LOGON_TIME=100 and LAST_LOGON_TIMESTAMP=250, both become 250 when the parameter is
     * "true"; otherwise they stay 100.
     */
    public static void updateOnlyLLT(Row newRow, String tableName) {
        try {
            int [] changedColumns = newRow.getChangedColumnIndex();
            int lastLogonIndex=MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("LAST_LOGON_TIME");
            int lastLogonTimestampIndex=MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("LAST_LOGON_TIMESTAMP");
            // An index of -1 is treated as the column being absent, as the check before the
            // DAYS_SINCE_LAST_LOGON write shows.
            int daysLastLogonIndex=MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("DAYS_SINCE_LAST_LOGON");
            MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("DOMAIN_CONTROLLER_NAME");
            long newLLT=0, newLLTS=0;
            String dcLatest="";
            String isLLTSBasedReports = ADSMPersUtil.getSyMParameter("LLTS_BASED_MULTIDC_REPORTS");
          if (changedColumns != null) {
                    for (int i=0; i<changedColumns.length; i++) {
                        // The block runs once for each matching changed column, up to three times.
                        // Each pass reads the value the previous pass wrote, so the result is the
                        // same.
                        if ((changedColumns[i] == lastLogonIndex) || (changedColumns[i]== lastLogonTimestampIndex)||(changedColumns[i]==daysLastLogonIndex)){
                             // LAST_LOGON_TIME must be a non-null Long here, because the unboxing
                             // throws on null; the exception is caught and the row is inserted as
                             // it is.
                             newLLT=(Long)newRow.get(lastLogonIndex);
                             dcLatest = (String)newRow.get("DOMAIN_CONTROLLER_NAME");
                             if(isLLTSBasedReports.equalsIgnoreCase("true")){
                               newLLTS=(Long)newRow.get(lastLogonTimestampIndex);
                               if(newLLT < newLLTS)
                                   newLLT=newLLTS;
                              }
                            newRow.set(lastLogonIndex,newLLT);
                            if(daysLastLogonIndex!=-1)
                                    newRow.set(daysLastLogonIndex,newLLT);
                            newRow.set("DOMAIN_CONTROLLER_NAME", dcLatest);
                      }
                   }
          }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only columns changed in newRow are looked at, so stored values for unchanged columns stay.
     * Logon columns go through checkNewValues, BAD_PASSWORD_TIME and BAD_PASSWORD_COUNT keep the
     * larger value, LAST_DIR_SYNC_TIME is copied unless it is "-", DOMAIN_CONTROLLER_NAME is
     * skipped, and every other changed column is overwritten.
     */
    public static void updateRowValues(Row oldRow, Row newRow, String tableName) {
        try {
            int [] changedColumns = newRow.getChangedColumnIndex();
            int lastLogonIndex=MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("LAST_LOGON_TIME");
            int lastLogonTimestampIndex=MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("LAST_LOGON_TIMESTAMP");
            int daysLastLogonIndex=MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("DAYS_SINCE_LAST_LOGON");
            int domainControllerIndex=MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("DOMAIN_CONTROLLER_NAME");
            int badPwdTimeIndex=MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("BAD_PASSWORD_TIME");
            int badPwdCountIndex=MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("BAD_PASSWORD_COUNT");
            int lastDirSyncTimeIndex=MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("LAST_DIR_SYNC_TIME");
            long newVal, oldVal;
            if (changedColumns != null) {
                for (int i = 0; i < changedColumns.length; ++i) {
                    newVal=0; oldVal=0;
                    // checkNewValues may run up to three times per row. After the first call
                    // oldRow already holds the winning values, so repeated calls change nothing.
                    if ((changedColumns[i] == lastLogonIndex) || (changedColumns[i] == lastLogonTimestampIndex)||(changedColumns[i]==daysLastLogonIndex)) {
                        checkNewValues(oldRow, newRow, lastLogonIndex, lastLogonTimestampIndex, daysLastLogonIndex);
                    } else if(changedColumns[i] == badPwdTimeIndex){
                         // With a stored value of 500 and an incoming value of 300, the stored 500
                         // is kept.
                         oldVal=((Long)oldRow.get(badPwdTimeIndex)).longValue();
                         newVal=((Long)newRow.get(badPwdTimeIndex)).longValue();
                        if(newVal > oldVal)
                            oldRow.set(badPwdTimeIndex,newVal);
                        else
                            oldRow.set(badPwdTimeIndex,oldVal);
                    } else if(changedColumns[i] == badPwdCountIndex){
                        // With a stored 2 and an incoming 5 the count becomes 5. With a stored
                        // null and an incoming 3 it becomes 3. With an incoming null the stored
                        // count is left as it is. Values are narrowed to int before the
                        // comparison.
                        int oldVal1=0,newVal1=0;
                        Long oldRowStr = (Long)oldRow.get(badPwdCountIndex);
                        Long newRowVal =(Long) newRow.get(badPwdCountIndex);
                        if( oldRowStr != null ) {
                            if( (newRowVal != null) && !(newRowVal.equals("")) && !(newRowVal.equals("-")) ) {
                                    oldVal1 = oldRowStr.intValue();
                                    newVal1 = newRowVal.intValue();

                                if(newVal1 > oldVal1)
                                    oldRow.set(badPwdCountIndex,Long.valueOf(newVal1));
                                else
                                    oldRow.set(badPwdCountIndex,Long.valueOf(oldVal1));
                            }

                        } else if( (newRowVal != null) && !(newRowVal.equals("")) && !(newRowVal.equals("-")) ) {
                            oldRow.set(badPwdCountIndex,newRowVal);
                        }
                     }
                    else if(changedColumns[i] == lastDirSyncTimeIndex){
                       // A value of "-" leaves the stored sync time unchanged.
                       Object obj = newRow.get(changedColumns[i]);
                      if(!obj.equals("-"))
                          oldRow.set(changedColumns[i],obj);
                     }
                    else if (changedColumns[i] != domainControllerIndex) {
                        Object obj = newRow.get(changedColumns[i]);
                        oldRow.set(changedColumns[i], obj);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The incoming logon time, raised to LAST_LOGON_TIMESTAMP when the parameter is "true",
     * replaces the stored one only if it is larger, and then brings its domain controller name
     * along. Example: stored 1000 from DC A; incoming 800 with a timestamp of 1200 from DC B. With
     * "true", 1200 beats 1000, so the time becomes 1200 and the DC becomes B. Otherwise 1000 and A
     * are kept. Either way the timestamp becomes 1200.
     */
    public static void checkNewValues(Row oldRow, Row newRow, int lastLogonIndex, int lastLogonTimestampIndex, int daysLastLogonIndex){
    	// All three values must be non-null Longs. This method has no try, so an exception goes up
    	// to the catch in updateRowValues.
    	long oldVal=(Long)oldRow.get(lastLogonIndex);
        long newLLT=(Long)newRow.get(lastLogonIndex);
        long newLLTS=(Long)newRow.get(lastLogonTimestampIndex);
        String dcLatest = (String)newRow.get("DOMAIN_CONTROLLER_NAME");
        String dcOldest = (String)oldRow.get("DOMAIN_CONTROLLER_NAME");
        String isLLTSBasedReports = ADSMPersUtil.getSyMParameter("LLTS_BASED_MULTIDC_REPORTS");
        if(isLLTSBasedReports.equalsIgnoreCase("true")){
          if(newLLT<newLLTS){
              newLLT=newLLTS;
          }
        }	
        if(newLLT > oldVal){
            oldRow.set(lastLogonIndex, newLLT);
            if(daysLastLogonIndex!=-1)
              oldRow.set(daysLastLogonIndex,newLLT);
            oldRow.set("DOMAIN_CONTROLLER_NAME",dcLatest);
        }else{
            oldRow.set(lastLogonIndex, oldVal);
            if(daysLastLogonIndex!=-1)
              oldRow.set(daysLastLogonIndex,oldVal);
        }
       // A zero timestamp counts as absent and does not overwrite the stored one.
       if(newLLTS != 0){
          oldRow.set(lastLogonTimestampIndex,newLLTS);
       }
    }

    /**
     * Each Properties entry in attributeList carries RELATIONAL_TYPE, TABLE_NAME, ATTRIB_ID and
     * ATTRIB_COLUMN_NAME. Returns one Hashtable per result row, mapping ATTRIB_ID to a string
     * value, plus OBJECT_GUID. On an exception it returns the rows gathered so far, or null if the
     * query never ran.
     */
    public static ArrayList getObjects(String tableName,String columnName, ArrayList attributeList, Criteria crit) {
    	Connection connection = null;
        DataSet dataSet = null;
        ArrayList resultList = null;
    	try {
    		ArrayList selectColumnList = new ArrayList();
    		Table baseTable = Table.getTable(tableName);
    		SelectQuery query = new SelectQueryImpl(baseTable);
    		ArrayList tableNames = new ArrayList();
                Boolean isLockoutStatusPresent = false;

		    for(int i=0;i<attributeList.size();i++){
                    Properties attributeProperties = (Properties) attributeList.get(i);
                    Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                    String table = attributeProperties.getProperty("TABLE_NAME");
                    Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
   		    // Attributes with RELATIONAL_TYPE 1 are neither selected nor joined.
   		    if ( ! relationalType.equals(1) ) {
                        // The lockout attribute has no column of its own. UserHandler adds the
                        // columns it depends on once the loop ends.
                        if(attributeId.intValue() == 1255) { //1255 - LOCKOUT_STATE
                            isLockoutStatusPresent = true;
                        }
                        else {
                            Column column = Column.getColumn(table,attributeProperties.getProperty("ATTRIB_COLUMN_NAME"));
                            selectColumnList.add(column);
                            // Each extra table is joined once, and the base table is never joined
                            // to itself.
                            if ( ! ( tableNames.contains(table) || table.equalsIgnoreCase(tableName) ) ) {
                                tableNames.add(table);
                            }
                        }
                    }
		    }
                    if(isLockoutStatusPresent) {
                        UserHandler.fillLockoutStatusDependentColumns(selectColumnList,tableNames,tableName);
                    }
		    for(int i=0;i<tableNames.size();i++){
                        String table = (String)tableNames.get(i);
			// Both sides of the join use the same column name, so every joined table must have
			// columnName.
			Join join = new Join(baseTable,Table.getTable(table),new String[]{columnName}, new String[]{columnName},Join.LEFT_JOIN);
			query.addJoin(join);
		    }
		    query.addSelectColumns(selectColumnList);
	            // The select order is the attribute columns, then OBJECT_GUID (unless it is the
	            // key), then the key column; the GUID read below depends on this order.
	            if(!columnName.equalsIgnoreCase("OBJECT_GUID")) {
			query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
	            }
		    query.addSelectColumn(Column.getColumn(tableName, columnName));
		    if(crit!=null)
		       query.setCriteria(crit);
		    RelationalAPI relationalAPI = RelationalAPI.getInstance();
		    connection = relationalAPI.getConnection();
                    dataSet=relationalAPI.executeQuery(query, connection);
                    resultList = new ArrayList();
    	            while(dataSet.next()) {
                          Hashtable resultTable = new Hashtable();
                          fillResult(dataSet, resultTable, attributeList);
                          // This reads the position right after the attribute columns. That is
                          // OBJECT_GUID, or the key column when the key is OBJECT_GUID, since both
                          // are the same column then. With 4 attribute columns it reads position
                          // 5.
                          String guid = (String) dataSet.getValue(selectColumnList.size()+1);
                          if(guid != null)
                              resultTable.put("OBJECT_GUID",guid);
                          resultList.add(resultTable);
			}
		}
                catch (Exception e) {
	            e.printStackTrace();
	            // The finally block still closes the data set and connection before this value is
	            // returned.
	            return resultList;
		}
	        finally{
	       		DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
   		return resultList;
    }

    /**
     * Each attribute has its own try, so one failing attribute does not drop the rest of the row.
     * Null column values are left out of the result; other values are stored as strings.
     */
    private static void fillResult(DataSet dataSet,	Hashtable result, ArrayList attributeList){
    	for(int i=0; attributeList != null && i<attributeList.size();i++) {
    		try {
                        Properties attributeProperties = (Properties) attributeList.get(i);
                        Integer relationalType=(Integer)attributeProperties.get("RELATIONAL_TYPE");
   		    	if ( ! relationalType.equals(1)) {
                            String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                            Integer attributeId=(Integer)attributeProperties.get("ATTRIB_ID");
                            if(columnName.equalsIgnoreCase("LOCK_OUT_STATUS")) {
                                // The lockout value is derived by UserHandler from the current row
                                // and stored as a message key, not a column value.
                                boolean isLocked = UserHandler.getLockoutStatus(dataSet);
                                String lockoutStatus = "admp.reports.user.customized_column_values.Not_Locked";
                                if(isLocked) {
                                    lockoutStatus = "report.user.account_status.locked";
                                }
                                result.put(attributeId,lockoutStatus);
                            }
                            else if(dataSet.getValue(columnName)!=null){
                                Object obj = dataSet.getValue(columnName);
                                result.put(attributeId,obj.toString());
                            }
   		    	}//End if
   		    } catch(Exception e) {
   		    	e.printStackTrace();
   		    }//End try catch
    	}
    }

    /**
     * Each input Hashtable holds USER_INDEX and USER_VALUES, a list of attribute Hashtables with
     * ATTRIB_LDAP_NAME, ATTRIB_COLUMN_NAME and ATTRIB_VALUE. The output has the same shape, built
     * from shallow clones. Only for report 1019 is a value changed: the password attribute gets
     * the PASSWORD column of the ADSMUserGeneralDetails row that matches the user's key attribute.
     */
    public static ArrayList<Hashtable> modifyUserDetails(ArrayList<Hashtable> userDetailsList, Integer reportId, String keyLdapName) {
        ArrayList<Hashtable> modifiedUserDetailsList=new ArrayList();
        // These fallback names are used only for report 1019 when no attribute matches
        // keyLdapName. The first attribute in the user's list whose name is in this array is used,
        // and this match is case-sensitive.
        String keyLdapArr[] = {"sAMAccountName","userPrincipalName","distinguishedName","cn","name","givenName","sn","displayName","canonicalName","profilePath","scriptPath"};

        String tableName="ADSMUserGeneralDetails";
        Table userTable = Table.getTable(tableName);
        String modLdapName="", modColName="";
        if(reportId.intValue() == 1019) {
             modLdapName="password";
             modColName="PASSWORD";
        }
        for(Hashtable userDetail: userDetailsList) {
            Hashtable userValues = new Hashtable();
            userValues.put("USER_INDEX",userDetail.get("USER_INDEX"));
            ArrayList<Hashtable> userDetails = (ArrayList<Hashtable>)userDetail.get("USER_VALUES");
            ArrayList<Hashtable> modifiedUserDetails = new ArrayList();
            String keyColumnName="",keyValue="";
            // There is no break, so if several attributes match keyLdapName, the last one sets the
            // key.
            for(Hashtable attributeDetail: userDetails) {
                String ldapName = (String)attributeDetail.get("ATTRIB_LDAP_NAME");
                if(ldapName.equalsIgnoreCase(keyLdapName)) {
                    keyColumnName=(String)attributeDetail.get("ATTRIB_COLUMN_NAME");
                    keyValue=(String)attributeDetail.get("ATTRIB_VALUE");
                }
            }
            if((keyColumnName.isEmpty()) && (reportId.intValue() == 1019)) {
                for(Hashtable attributeDetail: userDetails) {
                    String ldapName = (String)attributeDetail.get("ATTRIB_LDAP_NAME");
                    if(Arrays.asList(keyLdapArr).contains(ldapName)) {
                        keyColumnName=(String)attributeDetail.get("ATTRIB_COLUMN_NAME");
                        keyValue=(String)attributeDetail.get("ATTRIB_VALUE");
                        break;
                    }
                }
            }
            for(Hashtable detail: userDetails) {
                String ldapName = (String)detail.get("ATTRIB_LDAP_NAME");
                Hashtable modifiedDetail = (Hashtable) detail.clone();
                // For any report other than 1019, modLdapName stays the empty literal set above,
                // so no lookup happens and every attribute is copied unchanged.
                if((modLdapName != "") && (modLdapName.equalsIgnoreCase(ldapName))) {
                    try {
                        SelectQuery query = new SelectQueryImpl(userTable);
                        query.addSelectColumn(Column.getColumn(tableName, "*"));
                        Column keyColumn = Column.getColumn(tableName, keyColumnName);
                        Criteria crit = new Criteria(keyColumn, keyValue, QueryConstants.EQUAL);
                        query.setCriteria(crit);
                        DataObject dataObj=CommonUtil.getPersistence().get(query);
                        Iterator it=dataObj.getRows(tableName);
                        // Only the first matching row is used. A null PASSWORD, a missing row or a
                        // failed query leaves the copied value as it was.
                        if(it.hasNext()) {
                            Row r=(Row)it.next();
                            String value=(String)r.get(modColName);
                            if(value != null) {
                                modifiedDetail.put("ATTRIB_VALUE",value);
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                // Every attribute is kept, in its original order, whether or not it was modified.
                modifiedUserDetails.add(modifiedDetail);
            }
            userValues.put("USER_VALUES",modifiedUserDetails);
            modifiedUserDetailsList.add(userValues);
        }
        return modifiedUserDetailsList;
    }
}
