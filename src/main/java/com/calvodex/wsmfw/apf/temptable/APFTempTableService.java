/*
 * Static facade that forwards each temp table call to a single implementation, chosen once when
 * the class initialises. The product type reported by APFProductImplHandler selects it: the SAS
 * class for SAS, the on-premise class for any other type.
 */
package com.calvodex.wsmfw.apf.temptable;

import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;
import com.calvodex.wsmfw.apf.producthook.APFProductType;

import java.util.List;

public final class APFTempTableService {
    /**
     * Built during class initialisation, so a failure in getInstance surfaces as an initialisation
     * error and leaves this class unusable for the rest of the run.
     */
    private static final APFTempTableInterface TEMP_TABLE_INTERFACE = getInstance();

    public static String getActiveTempTableInstance(String tableName) throws Exception {
        return TEMP_TABLE_INTERFACE.getActiveTempTableInstance(tableName);
    }

    public static String getActiveTempTableInstance(String tableName, List<String> columnNames) throws Exception {
        return TEMP_TABLE_INTERFACE.getActiveTempTableInstance(tableName, columnNames);
    }

    public static void dropTempTableInstance(String tableName) throws Exception {
        TEMP_TABLE_INTERFACE.dropTempTableInstance(tableName);
    }

    private static APFTempTableInterface getInstance() {
        try{
            APFProductType moduleType = APFProductImplHandler.getProductType();
            // Both implementations are loaded reflectively by name, so each needs an accessible
            // no-argument constructor and must implement APFTempTableInterface to pass the cast.
            Class<?> clazz = (moduleType == APFProductType.SAS) ? Class.forName(
                    "com.calvodex.wsmfw.apf.temptable.sas.APFSasTempTable") : Class.forName(
                    "com.calvodex.wsmfw.apf.temptable.onpremise.APFOnPremTempTable");
            return (APFTempTableInterface) clazz.getDeclaredConstructor().newInstance();
        }catch (Exception e){
            throw new RuntimeException("Failed to create instance object for APFTempTableInterface", e);
        }
    }
}
