// Stand-in for the host's persistence layer: marks a column whose values the store generates (a sequence).
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class UniqueValueGeneration implements Serializable {

    private static final long serialVersionUID = 1L;

    private String generatorName;
    private String nameColumn;

    public UniqueValueGeneration() {
    }

    public String getGeneratorName() {
        return generatorName;
    }

    public void setGeneratorName(String generatorName) {
        this.generatorName = generatorName;
    }

    public void setNameColumn(String nameColumn) {
        this.nameColumn = nameColumn;
    }
}
