/*
 * Temp table provider used on SAS, where both lookup methods hand the source table name to
 * ADSTempTableService and return the name it gives back. No table metadata is read or created
 * here.
 */
package com.calvodex.wsmfw.apf.temptable.sas;

import com.calvodex.ads.fw.sas.temptables.ADSTempTableService;
import com.calvodex.wsmfw.apf.temptable.APFTempTableInterface;

import java.util.List;

public final class APFSasTempTable implements APFTempTableInterface {

    @Override
    public String getActiveTempTableInstance(String tableName) throws Exception {
        return ADSTempTableService.getActiveTempTableInstance(tableName);
    }

    @Override
    public String getActiveTempTableInstance(String tableName, List<String> columnNames) throws Exception {
        return ADSTempTableService.getActiveTempTableInstance(tableName);
    }

    @Override
    public void dropTempTableInstance(String tempTableName) throws Exception {
    }
}
