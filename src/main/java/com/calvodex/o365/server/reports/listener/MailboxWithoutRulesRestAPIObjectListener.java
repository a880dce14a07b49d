/*
 * Records, per mailbox, how many inbox rules or sweep rules an Exchange REST call returned, as one
 * row in an O365MailboxProperties table instance. init registers the table and picks its columns
 * from the report title. processResponse turns each response into a count and passes it to
 * addResultRow. closeUpdaters flushes the table's updater and releases the instance. All three
 * share mailPropsTable, so init must run before any response is processed and closeUpdaters must
 * come last.
 */
package com.calvodex.o365.server.reports.listener;

import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.FileToDBUpdater;
import com.calvodex.o365.server.db.SynchronizedFileToDBUpdater;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailboxWithoutRulesRestAPIObjectListener extends ExchangeRestAPIObjectListener{

    /**
     * Result table registered in init, written by addResultRow and closed in closeUpdaters; it is
     * null until init has run.
     */
    DBTable mailPropsTable;

    @Override
    public void init(JSONObject jsonObject) {
        super.init(jsonObject);
        // Registered only after the parent init, as registerResultTable reads the report id,
        // account id, generation id and title.
        mailPropsTable = registerResultTable();
    }

    @Override
    public void processResponse(RestAPIRequest request, JSONObject previousResult, JSONArray values) throws Exception {
        boolean processed = false;
        for(int i=0; i<values.length(); i++){
           // The per-object call sits left of || so every element is still processed after
           // processed turns true; processed ends true if any element was handled.
           processed = processResponse(request, previousResult, values.optJSONObject(i)) || processed;
        }
        ReportHandler.RelationShipType type = ReportHandler.RelationShipType.getRelationShipType(request.getRelationShipType());
        // For an OPTIONAL_SIBLING relationship, a response with no handled element, an empty array
        // included, still passes the parent result to updateData.
        boolean updateParentResult = type == ReportHandler.RelationShipType.OPTIONAL_SIBLING;
        if(!processed && updateParentResult){
            updateData(previousResult);
        }
        // The count is the size of the returned array, so three rules give 3 and an empty array
        // gives 0; the parent result object is changed in place before it is written.
        if("INBOX_RULES_INVOKE_COMMAND".equals(request.getPathName())){
            previousResult.put("InboxRuleCount",values.length());
            previousResult.put("ExchangeGuid",previousResult.optString("%object_id%"));
            addResultRow(mailPropsTable,previousResult);
        }else if("SWEEP_RULES_INVOKE_COMMAND".equals(request.getPathName())){
            previousResult.put("SweepRuleCount",values.length());
            previousResult.put("ExchangeGuid",previousResult.optString("%object_id%"));
            addResultRow(mailPropsTable,previousResult);
        }
    }

    /**
     * Builds a per-run instance id from report id, account id, table name and generation id; for
     * example report 12, account 3, generation 7 gives 12_3_O365MailboxProperties_REPORT_7. A
     * rule-count column is kept only when the title matches INBOX_RULES or SWEEP_RULES, ignoring
     * case, so a table carries at most one count column.
     */
    private DBTable registerResultTable(){
        String tableName = "O365MailboxProperties";
        String instance = getReportId() + "_" + getAccountId() + "_" + tableName + "_" + "REPORT_" + getGenerationId();
        DBTable dbTable = dbQueue.registerTableWithInstance(tableName, instance);
        dbTable.setProperty("REPORT_ID", getReportId());
        dbTable.setProperty("O365_ACCOUNT_ID", getAccountId());
        FileToDBUpdater fileToDBUpdater = new SynchronizedFileToDBUpdater(dbTable);
        dbTable.setDbTableUpdater(fileToDBUpdater);
        List<DBTable.DBTableColumn> columns = new ArrayList<>();
        Hashtable<String, DBTable.DBTableColumn> dbTableColumnsMap = dbTable.getDbTableColumnsMap();
        for (String columnName : dbTableColumnsMap.keySet()) {
            DBTable.DBTableColumn dbTableColumn = dbTableColumnsMap.get(columnName);
            switch (columnName) {
                case "OBJECT_ID" :
                    dbTableColumn.setAttribute("ExchangeGuid");
                    dbTable.setColumnType(columnName, ColumnDataType.OBJECT_ID);
                    columns.add(dbTableColumn);
                    break;

                case "INBOX_RULES_COUNT" :
                 if (title.equalsIgnoreCase("INBOX_RULES")) {
                        dbTableColumn.setAttribute("InboxRuleCount");
                        dbTable.setColumnType(columnName, ColumnDataType.BIGINT);
                        columns.add(dbTableColumn);
                    }
                    break;

                case "SWEEP_RULES_COUNT" :
                    if (title.equalsIgnoreCase("SWEEP_RULES")) {
                        dbTableColumn.setAttribute("SweepRuleCount");
                        dbTable.setColumnType(columnName, ColumnDataType.BIGINT);
                        columns.add(dbTableColumn);
                    }
                    break;

                case "O365_ACCOUNT_ID" :
                    dbTableColumn.setAttribute("accountId");
                    dbTable.setColumnType(columnName, ColumnDataType.O365_ACCOUNT_ID);
                    columns.add(dbTableColumn);
                    break;
            }
        }
        dbTable.setUpdatingColumn(columns);
        return dbTable;
    }

    @Override
    public void closeUpdaters() {
        super.closeUpdaters();
        FileToDBUpdater fileToDBUpdater = (FileToDBUpdater) mailPropsTable.dbTableUpdater;
        fileToDBUpdater.close();
        // A failed flush marks the generation as FAILURE and records the error on the job; the
        // instance is deregistered either way.
        if (fileToDBUpdater.isError()) {
            String error = fileToDBUpdater.getCustomErrorMessage();
            setGenerationStatus(generationId, "FAILURE", error);
            reportJob.setError(error, true);
        }
        dbQueue.deRegisterTableWithInstance(mailPropsTable.getInstanceId());
    }

    private void addResultRow(DBTable dbTable, JSONObject object){
        // The array spans every table column, but only updating columns are filled and the rest
        // stay null. Counts are stored as strings through optString, so InboxRuleCount 3 becomes
        // "3" and a missing attribute gives null.
        Object[] values = new Object[dbTable.getColumns().size()];
        List<DBTable.DBTableColumn> dbTableColumns = dbTable.getDbTableColumns();
        List<DBTable.DBTableColumn> dbTableUpdatingColumns = dbTable.getUpdatingColumns();
        for(int j = 0; j<dbTableColumns.size(); j++){
            DBTable.DBTableColumn dbTableColumn = dbTableColumns.get(j);
            if (dbTableUpdatingColumns.contains(dbTableColumn)) {
                String columnName = dbTableColumn.getName();
                switch (columnName) {
                    case "OBJECT_ID" :
                        values[dbTableColumn.index] = object.optString("ExchangeGuid",null);
                        break;

                    case "INBOX_RULES_COUNT" :
                     if (title.equalsIgnoreCase("INBOX_RULES")) {
                            values[dbTableColumn.index] = object.optString("InboxRuleCount",null);
                        }
                        break;

                    case "SWEEP_RULES_COUNT" :
                        if (title.equalsIgnoreCase("SWEEP_RULES")) {
                            values[dbTableColumn.index] = object.optString("SweepRuleCount",null);
                        }
                        break;

                    case "O365_ACCOUNT_ID" :
                        values[dbTableColumn.index] = getAccountId();
                        break;
                }
            }
        }
        // The row key is whatever value sits at the primary-key column's index, and it is null if
        // that column is not an updating column.
        Object guid = values[dbTable.getPkDBColumn().index];
        DBTable.DBTableRow dbTableRow = new DBTable.DBTableRow(guid, values);
        dbTable.addRowDBUpdater(dbTableRow, guid);
    }
}
