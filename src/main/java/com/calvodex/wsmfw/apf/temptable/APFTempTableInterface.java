/*
 * Contract for getting a new temporary copy of a table, optionally limited to chosen columns, and
 * for dropping that copy by name.
 */
package com.calvodex.wsmfw.apf.temptable;

import java.util.List;

public interface APFTempTableInterface {

    String getActiveTempTableInstance(String tableName) throws Exception;

    String getActiveTempTableInstance(String tableName, List<String> columnNames) throws Exception;

    void dropTempTableInstance(String tempTableName) throws Exception;
}
