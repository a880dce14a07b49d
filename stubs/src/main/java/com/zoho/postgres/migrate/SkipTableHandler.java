// Stand-in for the maker's PostgreSQL migration library: tables whose rows are not carried over
// (their definitions are).
package com.zoho.postgres.migrate;

import java.util.List;

public interface SkipTableHandler {

    List<String> getTablesToSkip(MigrationConfig config);
}
