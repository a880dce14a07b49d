/*
 * Implements the database utility adapter for on-premise use by forwarding each call to DBUtil,
 * RelationalAPIImpl or RelationalAPI. The class keeps no state: each query or ID-generation call
 * creates a new RelationalAPIImpl, and the caller's Connection is passed through unchanged.
 */
package com.calvodex.ads.fw.onpremise.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.ads.fw.common.db.RelationalAPIImpl;
import com.calvodex.ads.fw.common.db.util.DBUtilAdapter;
import com.calvodex.ads.fw.db.util.DBUtil;

import java.sql.Connection;

public class OnPremDBUtilImpl implements DBUtilAdapter {
    @Override
    public long getTotalCount(SelectQuery passedQuery, String tableName, String columnName, boolean isDistinct) {
        return DBUtil.getQueryResultCount(passedQuery, tableName, columnName, isDistinct);
    }

    @Override
    public long getTotalCount(SelectQuery passedQuery) {
        return DBUtil.getQueryResultCount(passedQuery);
    }

    @Override
    public DataSet executeQuery(SelectQuery selectQuery, Connection connection) {
        return new RelationalAPIImpl().executeQuery(selectQuery, connection);
    }

    @Override
    public DataSet executeQuery(String selectQuery, Connection connection) {
        return new RelationalAPIImpl().executeQuery(selectQuery, connection);
    }

    @Override
    public long getMaximumValue(SelectQuery passedQuery) {
        return DBUtil.getMaxValue(passedQuery);
    }

    @Override
    public RelationalAPI getRelationAPI() {
        // Returns the shared instance from RelationalAPI.getInstance, unlike the other methods,
        // which each create a new RelationalAPIImpl.
        return RelationalAPI.getInstance();
    }

    @Override
    public Object generateUniqueId(String table, String keyAttribute) throws com.adventnet.persistence.DataAccessException {
        // A DataAccessException raised while generating the ID propagates to the caller.
        return new RelationalAPIImpl().generateUniqueId(table, keyAttribute);
    }
}
