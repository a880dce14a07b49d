/*
 * Postgres database initializer whose version validation step is overridden to do nothing.
 */
package com.calvodex.o365.server.db.dbinitializer;

import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;

public class O365PostgresDBInitializer extends DefaultPostgresDBInitializer {

    protected void validateVersion() {
    }

}
