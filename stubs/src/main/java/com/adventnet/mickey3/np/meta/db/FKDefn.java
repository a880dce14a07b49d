// Stand-in for the host framework's table metadata: a foreign key of a table (its columns and the
// table and columns they refer to).
package com.adventnet.mickey3.np.meta.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FKDefn implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String parentTableName;
    private final List<String> childColumnNames;
    private final List<String> parentColumnNames;

    public FKDefn(String parentTableName, List<String> childColumnNames, List<String> parentColumnNames) {
        this.parentTableName = parentTableName;
        this.childColumnNames = Collections.unmodifiableList(new ArrayList<>(childColumnNames));
        this.parentColumnNames = Collections.unmodifiableList(new ArrayList<>(parentColumnNames));
    }

    public String parentTableName() {
        return parentTableName;
    }

    public List<String> childColumnNames() {
        return childColumnNames;
    }

    public List<String> parentColumnNames() {
        return parentColumnNames;
    }
}
