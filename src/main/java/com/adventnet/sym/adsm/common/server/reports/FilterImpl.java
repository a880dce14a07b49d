/*
 * Contract for filter handlers that FilterHandler instantiates: match one row map, filter a
 * DataSet, or narrow a GUID list, each driven by filterParams.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.DataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public interface FilterImpl
{
    public boolean matchFilter(HashMap filterParams, Hashtable rowMap);
    public boolean filter(HashMap filterParams, DataSet ds);
    public ArrayList<String> filter(HashMap filterParams, ArrayList<String> guidList,Integer priorityType);
    
}
