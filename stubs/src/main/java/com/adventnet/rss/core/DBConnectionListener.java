// Stand-in for the host framework's RSS reader: hands the poller database connections.
package com.adventnet.rss.core;

import java.sql.Connection;
import java.sql.SQLException;

public interface DBConnectionListener {

    Connection getConnection() throws SQLException;
}
