/*
 * Holds one configured report query and the settings that go with it. The query type chooses
 * between an ES builder/result pair and a DB builder/result pair. The base table is passed to the
 * parent, which keeps it. Alongside the query, the class carries the ordered post-processing
 * operations and the output column names that QueryProfileUtil fills in after construction.
 */
package com.calvodex.o365.server.profiles.queryprofile;

import com.calvodex.o365.server.dataprocessor.operations.ProcessorOperation;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.query.db.DBQueryBuilder;
import com.calvodex.o365.server.query.db.DBQueryResult;
import com.calvodex.o365.server.query.es.ESQueryBuilder;
import com.calvodex.o365.server.query.es.ESQueryResult;

import java.util.ArrayList;

/**
 * Query instance which holds the required params to execute a query
 */
public class ProfileQuery extends ReportQuery
{
    private String queryName;
    private int queryType;
    private ArrayList<ProcessorOperation> operations;
    private ArrayList<String> outputColumns;

    public ProfileQuery(String queryName,String baseTableName,int queryType)
    {
        // Both conditional expressions test the same value, so the builder and the result always
        // belong to the same family. Any type other than ES_QUERY gets the DB pair, and that
        // includes SQL_QUERY and any unknown code.
        super(queryType == QueryProfileConstants.ES_QUERY ? new ESQueryBuilder() : new DBQueryBuilder(), queryType == QueryProfileConstants.ES_QUERY ? new ESQueryResult() : new DBQueryResult());
        this.queryName=queryName;
        this.queryType=queryType;
        // The base table is handed to the parent rather than kept here. It is set after super()
        // because Java requires the parent constructor to run first.
        super.setBaseTable(baseTableName);
    }

    public int getQueryType() {
        return queryType;
    }

    /** The rows come back in the store's order: no sort on the key column is added. */
    public void disableDefaultSort() {
        this.skipDefaultSort = true;
    }

    public ArrayList<ProcessorOperation> getOperations() {
        return operations;
    }

    public void setOperations(ArrayList<ProcessorOperation> operations) {
        this.operations = operations;
    }

    public String getQueryName() {
        return queryName;
    }

    public ArrayList<String> getOutputColumns() {
        return outputColumns;
    }

    public void setOutputColumns(ArrayList<String> outputColumns) {
        this.outputColumns = outputColumns;
    }

    @Override
    public String toString() {
        // Delegates to the parent's query text, so printing or logging a ProfileQuery shows the
        // built query rather than its name.
        return super.getQueryAsString();
    }
}
