// Stand-in for the host's persistence layer: an index over columns of a table.
package com.adventnet.db.persistence.metadata;

public class IndexDefinition extends ColumnListDefinition {

    private static final long serialVersionUID = 1L;
}
