// Stand-in for the host's persistence layer: the table definitions of one module, as read from its
// data-dictionary file (DataDictionaryParser) or as defined in the running server.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataDictionary implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final List<TableDefinition> tableDefinitions = new ArrayList<>();

    public DataDictionary(String name) {
        this.name = name;
    }

    /** Name of the module the dictionary defines. */
    public String getName() {
        return name;
    }

    public void addTableDefinition(TableDefinition tableDefinition) {
        tableDefinitions.add(tableDefinition);
    }

    public List<TableDefinition> getTableDefinitions() {
        return new ArrayList<>(tableDefinitions);
    }

    /** The definition of the table (name in any case), or null. */
    public TableDefinition getTableDefinitionByName(String tableName) {
        for (TableDefinition td : tableDefinitions) {
            if (td.getTableName().equalsIgnoreCase(tableName)) {
                return td;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "DataDictionary " + name + " " + tableDefinitions.size() + " tables";
    }
}
