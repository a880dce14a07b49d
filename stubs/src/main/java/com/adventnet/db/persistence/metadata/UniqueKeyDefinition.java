// Stand-in for the host's persistence layer: a unique key over columns of a table.
package com.adventnet.db.persistence.metadata;

public class UniqueKeyDefinition extends ColumnListDefinition {

    private static final long serialVersionUID = 1L;
}
