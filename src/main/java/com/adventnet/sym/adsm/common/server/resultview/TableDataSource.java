/*
 * Defines what a tabular result source supplies: row data, total count, columns, multi-value and
 * detail tables, unique-column mapping and an id.
 */
package com.adventnet.sym.adsm.common.server.resultview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public interface TableDataSource
{
    public List getTableData();

    public Long getTotalResultCount();

    public ArrayList getColumnList();

    public Hashtable getMulitpleValuesSids();

    public Hashtable getDetails();

    public HashMap getUniqueColIdentityMap();

    public int getUniqueId();

}
