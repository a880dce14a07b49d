// Stand-in for the host's persistence layer: a pair of columns of a foreign key (local column to referenced column).
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class ForeignKeyColumnDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private ColumnDefinition localColumnDefinition;
    private ColumnDefinition referencedColumnDefinition;

    public ForeignKeyColumnDefinition() {
    }

    public ColumnDefinition getLocalColumnDefinition() {
        return localColumnDefinition;
    }

    public void setLocalColumnDefinition(ColumnDefinition localColumnDefinition) {
        this.localColumnDefinition = localColumnDefinition;
    }

    public ColumnDefinition getReferencedColumnDefinition() {
        return referencedColumnDefinition;
    }

    public void setReferencedColumnDefinition(ColumnDefinition referencedColumnDefinition) {
        this.referencedColumnDefinition = referencedColumnDefinition;
    }
}
