// Stand-in for the host's persistence layer: told of table definitions added, altered or removed
// through DataAccess (see DataAccess.registerForMetaDataChanges).
package com.adventnet.db.persistence.metadata;

public interface MetaDataChangeListener {

    /** Before the change is made. */
    void preMetaDataChange(MetaDataPreChangeEvent event);

    /** After the change is made. */
    void metaDataChanged(MetaDataChangeEvent event);
}
