// Stand-in for the host framework's connection pool: a pooled connection handed to the product,
// which gives the driver's own connection for driver-specific work (bulk copy, large objects).
package com.zoho.cp;

import java.sql.Connection;

public interface LogicalConnection extends Connection {

    Connection getPhysicalConnection();
}
