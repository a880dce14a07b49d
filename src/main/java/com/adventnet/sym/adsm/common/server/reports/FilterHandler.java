/*
 * Loads logical filter implementations once, when the singleton is first built, and serves them by
 * filter id. For each ADSMFilterAttributes row linked to a logical ADSMFilterDetails entry, the
 * FILTER_HANDLER class name is trimmed, instantiated through its no-argument constructor and
 * stored as a FilterImpl.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

public class FilterHandler
{
    private static Logger reportLogger = Logger.getLogger("ReportLogger");
    private Hashtable filterIdVsObj = null;
    private static FilterHandler handler = null;

    private FilterHandler()
    {
	filterIdVsObj = new Hashtable();
	loadFilters();
    }
    public static FilterHandler getInstance()
    {
	if( handler == null )
	{
	    synchronized (FilterHandler.class)
	    {
		if(handler == null )
		{
		    handler = new FilterHandler();
		}
	    }
	}
	return handler;
    }

    private  void loadFilters()
    {
	try
	{
	    Criteria crit = new Criteria(Column.getColumn("ADSMFilterDetails","FILTER_ID"), Column.getColumn("ADSMFilterAttributes","FILTER_ID"), QueryConstants.EQUAL);
	    crit = crit.and(new Criteria(Column.getColumn("ADSMFilterDetails","IS_LOGICAL_FILTER"),Boolean.valueOf(true),QueryConstants.EQUAL));
	    DataObject dataObj = CommonUtil.getPersistence().get("ADSMFilterAttributes",crit);
	    Iterator it = dataObj.getRows("ADSMFilterAttributes");
	    // A single try wraps the loop. A bad class name, or a class that is not a FilterImpl,
	    // stops loading at that row and keeps only the filters loaded before it.
	    while(it.hasNext())
	    {
		Row r              =  (Row)it.next();
		Long filterId      =  (Long)r.get("FILTER_ID");
		String  className  =  (String)r.get("FILTER_HANDLER");
		Class   classToInvoke =  Class.forName(className.trim());
		FilterImpl filterObj  = (FilterImpl) classToInvoke.newInstance();
		filterIdVsObj.put( filterId, filterObj);
	    }
	}
	catch( Exception e )
	{
	    e.printStackTrace();
	}
    }
    public FilterImpl getFilter(Long filterId)
    {
	return (FilterImpl)filterIdVsObj.get(filterId);
    }
    /**
     * True only for ids loaded at construction; getFilter returns null for any other id.
     */
    public boolean isLogicalFilter(Long filterId)
    {
	if(filterIdVsObj.containsKey(filterId))
	{
	    return true;
	}
	return false;
    }
}
