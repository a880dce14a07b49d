/*
 * Contract for a database back end: start it, shut it down plainly or with compaction, and hand
 * out JDBC connections.
 */
package com.calvodex.adap.dataengine.xnode.database;

import java.sql.Connection;
import java.sql.SQLException;

public interface DBAdapter {

    public boolean initialize() throws SQLException;

    public boolean shutdown() throws SQLException;

    public boolean shutdownCompact() throws SQLException;

    public Connection getConnection() throws SQLException;

}
