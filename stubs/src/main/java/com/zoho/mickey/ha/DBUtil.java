// Stand-in for the maker's high-availability module: reads the HA nodes' rows (FOSNodeDetails)
// through the persistence layer, as the fail-over module's DBUtil does.
package com.zoho.mickey.ha;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

public final class DBUtil {

    private DBUtil() {
    }

    /** The FOSNodeDetails rows that carry the highest BUILD_NUMBER (empty when there are none). */
    public static DataObject getMaxBuildNumberDO() throws DataAccessException {
        return com.adventnet.persistence.fos.DBUtil.getMaxBuildNumberDO();
    }
}
