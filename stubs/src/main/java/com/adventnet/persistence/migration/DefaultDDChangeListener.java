// Stand-in for the host's persistence layer: told of each table change a patch's data dictionary
// makes. By default every change goes ahead; a product's listener overrides the checks.
package com.adventnet.persistence.migration;

import com.adventnet.ds.query.AlterTableQuery;

public class DefaultDDChangeListener {

    /** Called before the table is altered; false stops the change. */
    public boolean preInvokeForAlterTable(AlterTableQuery alterTableQuery) throws Exception {
        return true;
    }

    /** Called after the table is altered. */
    public void postInvokeForAlterTable(AlterTableQuery alterTableQuery) throws Exception {
    }
}
