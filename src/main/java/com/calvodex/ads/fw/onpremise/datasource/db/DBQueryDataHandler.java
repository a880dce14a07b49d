package com.calvodex.ads.fw.onpremise.datasource.db;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

/**
 * Runs the queries of the dashboard widgets against the product database of the on-premise
 * installation.
 */
public class DBQueryDataHandler {

    /**
     * The single shared handler; the constructor is private, so getInstance is the only way to
     * reach it.
     */
    private static final DBQueryDataHandler INSTANCE = new DBQueryDataHandler();

    private DBQueryDataHandler() {
    }

    public static DBQueryDataHandler getInstance() {
        return INSTANCE;
    }

    /** The rows of the query, read fresh from the database (not from the persistence cache). */
    public DataObject getData(SelectQuery selectQuery) throws Exception {
        return CommonUtil.getPersistenceLite().get(selectQuery);
    }
}
