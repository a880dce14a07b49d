// Stand-in for the host's persistence layer: a change of table definitions about to be made (same
// operation types and objects as MetaDataChangeEvent).
package com.adventnet.db.persistence.metadata;

public class MetaDataPreChangeEvent extends MetaDataChangeEvent {

    private static final long serialVersionUID = 1L;

    public MetaDataPreChangeEvent(Object object, int operationType) {
        super(object, operationType);
    }
}
