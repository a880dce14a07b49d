// Stand-in for the maker's PostgreSQL migration library: the schemas to carry over (all when the
// list is empty).
package com.zoho.postgres.migrate;

import java.util.List;

public interface SchemaProvider {

    List<String> getSchemas(MigrationConfig config);
}
