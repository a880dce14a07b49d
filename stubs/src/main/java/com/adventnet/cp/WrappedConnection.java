// Stand-in for the host framework's connection pool: a pooled connection that wraps the connections
// it hands work to; getConnection(i) gives the i-th wrapped one.
package com.adventnet.cp;

import java.sql.Connection;
import java.sql.SQLException;

public interface WrappedConnection extends Connection {

    Connection getConnection(int index) throws SQLException;
}
