/*
 * Initializes the MSSQL adapter with treat.char.as.nchar forced to true in the caller's
 * properties, then clears table details through CleanUpUtil once initialization returns.
 */
package com.adventnet.sym.adsm.common.server.mssql;

import com.adventnet.db.adapter.mssql.MssqlDBAdapter;
import com.adventnet.sym.adsm.common.server.util.CleanUpUtil;

import java.util.Properties;

public class ADSMMssqlDBAdapter extends MssqlDBAdapter {

    @Override
    public void initialize(Properties props) {
        props.setProperty("treat.char.as.nchar", "true");
        super.initialize(props);
        CleanUpUtil.cleanTableDetails();
    }
}
