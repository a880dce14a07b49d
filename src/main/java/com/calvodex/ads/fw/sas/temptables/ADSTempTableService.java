package com.calvodex.ads.fw.sas.temptables;

import com.calvodex.wsmfw.apf.temptable.onpremise.APFOnPremTempTable;

/**
 * Temp tables of the cloud edition: a new instance (copy of the table's definition, tracked for
 * later removal) is made for each caller, as the on-premise service does.
 */
public class ADSTempTableService {

    /**
     * Each call creates a new APFOnPremTempTable, and nothing is kept between calls.
     */
    public static String getActiveTempTableInstance(String tableName) throws Exception {
        return new APFOnPremTempTable().getActiveTempTableInstance(tableName);
    }
}
