/*
 * At report completion, for an incremental run without errors, marks relationship rows as deleted
 * and stamps them with this run's generation id. For the group-members proxy report it reads group
 * ids from O365Groups, fetches those groups' member rows in batches of up to 5000 ids, and writes
 * each row back through a FileToDBUpdater with IS_DELETED true. For any other report it issues one
 * UpdateQuery on the base table joined with the report's tables. completeReport closes the
 * parent's updaters itself and overrides closeUpdaters as a no-op, so any later call does not
 * close them again.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.FileToDBUpdater;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.AttributeHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectRelationshipListener extends DBSourceRestAPIListener {


    @Override
    public void completeReport() {
        try {
            // The parent's closeUpdaters is called directly because this class's own override does
            // nothing; the updaters are closed before any deleted flag is set.
            super.closeUpdaters();
            // Full generations, and runs whose job already has an error, skip the deleted-flag
            // step entirely.
            if(!fullGeneration && !reportJob.isHasError()){
                if ("O365_GROUP_MEMBERS_PROXY_REPORT".equals(title)){
                    updateDeletedFlagForGrpMembers();
                }else {
                    // Joins come from the report's table details; a table for which getJoin
                    // returns an empty Optional adds no join.
                    UpdateQuery updateQuery =  new UpdateQueryImpl(baseTableName);
                    JSONArray tablesArray = AttributeHandler.getTableDetails(reportId,Boolean.valueOf(true),Boolean.valueOf(true));
                    for (int i =0;i<tablesArray.length();i++){
                        JSONObject table = tablesArray.getJSONObject(i);
                        Optional<Join> join = ReportsActionHandler.getJoin(table, baseTableName);
                        join.ifPresent(updateQuery::addJoin);
                    }
                    // Comparator codes are passed as raw numbers: code 4 against the report
                    // configuration's generation id, code 1 against this run's generation id and
                    // code 0 against the account id, so only this account's rows are touched.
                    Criteria c = new Criteria(Column.getColumn(reportConfig.getBaseTableName(), "GENERATION_ID"), reportConfig.getReportGenerationId(), 4);
                    c = c.and(new Criteria(Column.getColumn(baseTableName, "GENERATION_ID"), this.generationId, 1));
                    c = c.and(new Criteria(Column.getColumn(baseTableName, "O365_ACCOUNT_ID"), accountId, 0));
                    updateQuery.setCriteria(c);
                    updateQuery.setUpdateColumn("IS_DELETED",true);
                    // The same update both sets IS_DELETED and moves the row to this run's
                    // generation id.
                    updateQuery.setUpdateColumn("GENERATION_ID",this.generationId);
                    reportLogger.info("ObjectRelationshipListener :: query -> " + RelationalAPI.getInstance().getUpdateSQL(updateQuery));
                    CommonUtil.getPersistenceLite().update(updateQuery);
                }
            }
        } catch (Exception e) {
           // Any failure, including the exception rethrown by updateDeletedFlagForGrpMembers, is
           // only logged at INFO and not propagated; the finally block still runs the parent's
           // completeReport.
           reportLogger.log(Level.INFO,"Exception while updating delete relationships -> ",e);
        }finally {
           super.completeReport();
        }
    }

    /**
     * Logs and rethrows on any failure, and completeReport then logs it again. With no matching
     * groups the batch loop never runs, and the updater is closed with no rows written.
     */
    private void updateDeletedFlagForGrpMembers() throws Exception {
        DataSet dataSet = null;
        Connection connection = null;
        Long startTime = System.currentTimeMillis();
        try {
            ArrayList<String> affectedGroupIds = new ArrayList<>();
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            try {
                SelectQuery query = new SelectQueryImpl(Table.getTable("O365Groups"));
                // Group ids are read for this account, with the generation id compared by code 4
                // and GROUP_TYPE compared with DynamicDistributionGroup by code 1.
                Criteria c = new Criteria(Column.getColumn("O365Groups", "GENERATION_ID"), reportConfig.getReportGenerationId(), 4);
                c = c.and(new Criteria(Column.getColumn("O365Groups", "O365_ACCOUNT_ID"), accountId, 0));
                c = c.and(new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"), "DynamicDistributionGroup", 1));
                query.setCriteria(c);
                query.addSelectColumn(Column.getColumn("O365Groups", "GROUP_ID"));
                dataSet = relationalAPI.executeQuery(query, connection);
                while (dataSet.next()) {
                    affectedGroupIds.add(dataSet.getAsString("GROUP_ID"));
                }
                dataSet.close();
            }catch (Exception e){
                throw e;
            }
            reportLogger.info("ObjectRelationshipListener :: Updating Deleted Rows - affectedGroupIds - " + affectedGroupIds.size());
            String tableName = "O365GroupMembers";
            // A separate O365GroupMembers instance is registered for this run, named like the
            // result tables; for example report 12, account 3, generation 7 gives
            // 12_3_O365GroupMembers_REPORT_7.
            String instance = reportId + "_" + accountId + "_" + tableName + "_" + "REPORT_" + generationId;
            DBTable dbTable = dbQueue.registerTableWithInstance(tableName, instance);
            dbTable.setProperty("REPORT_ID", reportId);
            dbTable.setProperty("O365_ACCOUNT_ID", accountId);
            FileToDBUpdater fileToDBUpdater = new FileToDBUpdater(dbTable);
            dbTable.setDbTableUpdater(fileToDBUpdater);
            List<DBTable.DBTableColumn> columns = new ArrayList<>();
            Hashtable<String, DBTable.DBTableColumn> dbTableColumnsMap = dbTable.getDbTableColumnsMap();
            // Up to six columns are mapped. setUpdatingColumn gets the same growing list on every
            // pass, so the last pass hands it every mapped column in the table.
            for (String columnName : dbTableColumnsMap.keySet()) {
                DBTable.DBTableColumn dbTableColumn = dbTableColumnsMap.get(columnName);
                switch (columnName) {
                    case "HASH_ID" :
                        dbTableColumn.setAttribute("hashId");
                        dbTable.setColumnType(columnName, ColumnDataType.NCHAR);
                        columns.add(dbTableColumn);
                        break;

                    case "GENERATION_ID":
                        dbTableColumn.setAttribute("generationId");
                        dbTable.setColumnType(columnName, ColumnDataType.BIGINT);
                        columns.add(dbTableColumn);
                        break;

                    case "IS_DELETED":
                        dbTableColumn.setAttribute("isDeleted");
                        dbTable.setColumnType(columnName, ColumnDataType.BOOLEAN);
                        columns.add(dbTableColumn);
                        break;

                    case "O365_ACCOUNT_ID":
                        dbTableColumn.setAttribute("accountId");
                        dbTable.setColumnType(columnName, ColumnDataType.O365_ACCOUNT_ID);
                        columns.add(dbTableColumn);
                        break;

                    case "GROUP_ID":
                        dbTableColumn.setAttribute("groupId");
                        dbTable.setColumnType(columnName, ColumnDataType.NCHAR);
                        columns.add(dbTableColumn);
                        break;
                    case "OBJECT_ID":
                        dbTableColumn.setAttribute("objectId");
                        dbTable.setColumnType(columnName, ColumnDataType.NCHAR);
                        columns.add(dbTableColumn);
                        break;
                }
                dbTable.setUpdatingColumn(columns);
            }
            ArrayList<String> batch = new ArrayList<>();
            int processedCount = 0;
            // Each id is removed from affectedGroupIds as it moves into the batch, so the list
            // drains as batches are sent; 12000 ids, for example, give queries for 5000, 5000 and
            // 2000 ids.
            Iterator<String> itr = affectedGroupIds.iterator();
            while (itr.hasNext()) {
                processedCount++;
                String id = itr.next();
                itr.remove();
                batch.add(id);
                // Fetch the members once 5000 group ids are collected or the last id is reached
                if (!((processedCount % 5000 == 0) || !itr.hasNext())) continue;
                reportLogger.info("ObjectRelationshipListener :: Going to fetch rows for  " + batch.size() + ". Processed Count - " + processedCount);
                SelectQuery query = new SelectQueryImpl(Table.getTable("O365GroupMembers"));
                query.addSelectColumn(Column.getColumn("O365GroupMembers", "HASH_ID"));
                query.addSelectColumn(Column.getColumn("O365GroupMembers", "GROUP_ID"));
                query.addSelectColumn(Column.getColumn("O365GroupMembers", "OBJECT_ID"));
                Criteria criteria = new Criteria(Column.getColumn(baseTableName, "O365_ACCOUNT_ID"), accountId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn(baseTableName, "GENERATION_ID"), generationId, 1));
                // The whole batch is passed as one array criterion with code 8, together with the
                // account and this run's generation id.
                criteria = criteria.and(new Criteria(Column.getColumn(baseTableName, "GROUP_ID"), batch.toArray(), 8));
                query.setCriteria(criteria);
                dataSet = relationalAPI.executeQuery(query, connection);
                // Each fetched member row is written back with IS_DELETED true, this run's
                // generation id and the account id, keeping its HASH_ID, GROUP_ID and OBJECT_ID.
                // The row key is the value at the table's primary-key column index.
                while (dataSet.next()) {
                    Object[] values = new Object[dbTable.getColumns().size()];
                    List<DBTable.DBTableColumn> dbTableUpdatingColumns = dbTable.getUpdatingColumns();
                    for (int j = 0; j < dbTableUpdatingColumns.size(); j++) {
                        DBTable.DBTableColumn dbTableColumn = dbTableUpdatingColumns.get(j);
                        String columnName = dbTableColumn.getName();
                        switch (columnName) {
                            case "HASH_ID":
                                values[dbTableColumn.index] = dataSet.getAsString("HASH_ID");
                                break;
                            case "GENERATION_ID":
                                values[dbTableColumn.index] = generationId;
                                break;
                            case "IS_DELETED":
                                values[dbTableColumn.index] = true;
                                break;
                            case "O365_ACCOUNT_ID":
                                values[dbTableColumn.index] = accountId;
                                break;
                            case "GROUP_ID":
                                values[dbTableColumn.index] = dataSet.getAsString("GROUP_ID");
                                break;
                            case "OBJECT_ID":
                                values[dbTableColumn.index] = dataSet.getAsString("OBJECT_ID");
                                break;
                        }
                    }
                    Object guid = values[dbTable.getPkDBColumn().index];
                    DBTable.DBTableRow dbTableRow = new DBTable.DBTableRow(guid, values);
                    dbTable.addRowDBUpdater(dbTableRow, guid);
                }
                // A fresh list starts the next batch, since the ids of the old one have already
                // been queried.
                batch = new ArrayList<>();
            }
            // The updater is closed and the instance deregistered before the error check, so both
            // happen even when the flush failed; the failure then surfaces as an Exception
            // carrying the updater's message.
            fileToDBUpdater.close();
            dbQueue.deRegisterTableWithInstance(dbTable.getInstanceId());
            if (fileToDBUpdater.isError()) {
                throw new Exception(fileToDBUpdater.getCustomErrorMessage());
            }
        }catch (Exception e){
            reportLogger.log(Level.INFO,"ObjectRelationshipListener :: Exception occurred while executing updateDeletedFlagForGrpMembers. Time Taken - "+ com.calvodex.o365.server.util.CommonUtil.getReadableTimeFormat(System.currentTimeMillis() - startTime),e);
            throw e;
        }finally {
            // Closes the connection and the data set last assigned.
            DBUtil.safeClose(connection,dataSet);
            reportLogger.log(Level.INFO,"ObjectRelationshipListener :: updateDeletedFlagForGrpMembers completed successfully. Time Taken - "+ com.calvodex.o365.server.util.CommonUtil.getReadableTimeFormat(System.currentTimeMillis() - startTime));
        }
    }

    @Override
    public void closeUpdaters() {
        // Only logs, so the updaters are closed only through the explicit parent call in
        // completeReport.
        reportLogger.log(Level.FINEST, "ObjectRelationshipListener:: closeUpdaters skipped during completeReport as it has been already called.");
    }
}
