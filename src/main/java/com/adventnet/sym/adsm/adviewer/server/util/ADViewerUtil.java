/*
 * Static helpers over the persistence layer for the AD viewer. Icon lookups read a lazily built
 * cache of the ADSMIconList table. Bookmarks and ACL rows are saved by turning Properties into
 * rows through CommonUtil.getRowObject. The ACL readers all build a select query from three parts:
 * an equality test on critCol, optional INPUT_DN or SESSION_ID filters, and a sort column. They
 * then return either a list (CommonUtil.getList), the raw DataObject, or a count
 * (DBUtil.getCount). cleanUp removes a session's rows from three ACL tables. Most methods print
 * and swallow exceptions, returning null, 0 or false, while saveBookMarks rethrows.
 */
package com.adventnet.sym.adsm.adviewer.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ADViewerUtil {
    /**
     * A null value means "not loaded yet". The map is filled once by the first getIcon call and is
     * never reloaded, even if that load failed partway.
     */
    private static HashMap treeIconMap = null;
    /**
     * Keys read from the Properties passed to saveBookMarks, which become the columns of one
     * ADSMBookMarks row.
     */
    private static String [] bookMarksProp = {"BOOKMARK_NAME", "BOOKMARK_DESCRIPTION", "BOOKMARK_LOCATION", "BOOKMARK_DOMAIN"};
    
    /**
     * Maps each ICON_NAME to its IMAGE_NAME, and a repeated ICON_NAME keeps the last row read. On
     * an error the map keeps whatever rows were put before it.
     */
    private static void loadIconMap () {
        treeIconMap = new HashMap();
        
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMIconList", (Row) null);
            Iterator it = dataObj.getRows("ADSMIconList");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                String iconName = (String)r.get("ICON_NAME");
                String imageName = (String)r.get("IMAGE_NAME");
                treeIconMap.put(iconName, imageName);
            }
        }
        catch (Exception e) {
                e.printStackTrace();
        }
    }
    
    public static String getTreeIcon (String objectClass) {
            // Tree icons are keyed with a "_tree" suffix; for example, "user" looks up "user_tree"
            // and falls back to "default" if that key is absent.
            return getIcon(objectClass+"_tree");
    }
    
    public static String getIcon (String objectClass) {
            if (treeIconMap == null)
                        loadIconMap();
            // A null, empty or unknown key falls back to the "default" entry. If the table has no
            // "default" row, the result is null.
            if ((objectClass == null) || (objectClass.equals("")) || (treeIconMap.get(objectClass) == null))
                        objectClass = "default";
            return (String)treeIconMap.get(objectClass);
    }
    
    /**
     * Returns true or throws; it never returns false, because the exception is rethrown after
     * printing.
     */
    public static boolean saveBookMarks(Properties props) throws Exception {
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row bmRow = CommonUtil.getRowObject(props, bookMarksProp, "ADSMBookMarks");
            dataObj.addRow(bmRow);
            CommonUtil.getPersistence().add(dataObj);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Unlike saveBookMarks, failures here are swallowed and reported only as false.
     */
    public static boolean addACLS(String tableName, String [] keyProps, Properties values) {
        try {
                    DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
                    Row aclsRow = CommonUtil.getRowObject(values, keyProps, tableName);
                    dataObj.addRow(aclsRow);
                    CommonUtil.getPersistence().add(dataObj);
                    return true;
                }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * All rows go into one DataObject and are written by a single add call. An empty list still
     * calls add with a DataObject that has no rows.
     */
    public static boolean addACLS(String tableName, String [] keyProps, ArrayList<Properties> values) {
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            for (Properties value : values) {
                Row aclsRow = CommonUtil.getRowObject(value, keyProps, tableName);
                dataObj.addRow(aclsRow);    
            }
            CommonUtil.getPersistence().add(dataObj);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    public static ArrayList getSIDs(String distinguishedName) {
    	ArrayList sidList = new ArrayList();
    	try {
    		// Grouping on SECURITY_PRINCIPAL gives each principal once, sorted ascending. The
    		// query uses no criteria, so it covers the whole table.
    		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMADExplorerACLs"));
    		Column sidCol = Column.getColumn("ADSMADExplorerACLs", "SECURITY_PRINCIPAL");
    		sq.addSelectColumn(sidCol);
    		ArrayList groupList = new ArrayList();
    		groupList.add(Column.getColumn("ADSMADExplorerACLs", "SECURITY_PRINCIPAL"));
    		GroupByClause group = new GroupByClause(groupList);
    		sq.setGroupByClause(group);
    		sq.addSortColumn(new SortColumn(sidCol,true));
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            if (!dataObj.isEmpty()) {
            	System.out.println("DataObject is not empty");
            	Iterator itr = dataObj.getRows("ADSMADExplorerACLs");
            	while (itr.hasNext()) {
            		Row r = (Row) itr.next();
            		sidList.add(r.get("SECURITY_PRINCIPAL"));
            	}
            }
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	// The label is inserted at index 0 even after an error or an empty result, so callers
    	// always get at least one element.
    	sidList.add(0, "-- Show All ACLs --");
    	return sidList;
    }
    
    public static ArrayList getACLS(String tableName, String critCol, String critVal, String[] keyProps, String columnName, String ascending) {
    	// Delegates with no INPUT_DN filter and no session filter.
    	return getACLS(tableName, critCol, critVal, keyProps, columnName, ascending, null, null);
    }
    
    public static ArrayList getACLS(String tableName, String critCol, String critVal, String[] keyProps, String columnName, String ascending, String [] critValues) {
    	return getACLS(tableName, critCol, critVal, keyProps, columnName, ascending, critValues, null);
    }
    
    public static ArrayList getACLS(String tableName, String critCol, String critVal, String[] keyProps, String columnName, String ascending, String sessionId) {
    	return getACLS(tableName, critCol, critVal, keyProps, columnName, ascending, null, sessionId); 
    }
    
    /**
     * The selected columns are keyProps, then ACLS_ID, then critCol. Only rows with critCol equal
     * to critVal are kept. The result is null, not an empty list, when nothing matches or any step
     * throws, for example a null ascending or keyProps.
     */
    public static ArrayList getACLS(String tableName, String critCol, String critVal, String[] keyProps, String columnName, String ascending, String [] critValues, String sessionId) {
        ArrayList list = null;
        try {
        	SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        	for (int i=0; i< keyProps.length; i++)
        		sq.addSelectColumn(Column.getColumn(tableName, keyProps[i]));
        	sq.addSelectColumn(Column.getColumn(tableName, "ACLS_ID"));
        	sq.addSelectColumn(Column.getColumn(tableName, critCol));
        	
        	Column col = Column.getColumn(tableName, critCol);
        	Criteria criteria = new Criteria(col, critVal, QueryConstants.EQUAL);
        	if (critValues != null && critValues.length > 0)
        	{
        		// For these two tables every critValues entry is matched exactly through IN. For
        		// any other table only the first entry is used, as a prefix pattern.
        		if (tableName.equalsIgnoreCase("ADSMPermissionDetails") || tableName.equalsIgnoreCase("ADSMSubnetPermissionDetails"))
        			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "INPUT_DN"),critValues, QueryConstants.IN));
        		else
        		{
        			// This writes into the caller's array. For example, {"OU=Sales"} becomes
        			// {"OU=Sales*"}, and passing the same array again yields "OU=Sales**".
        			critValues[0] = critValues[0]+"*";
        			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "INPUT_DN"),  critValues[0], QueryConstants.LIKE));        			
        		}    		
        	}

        	// The session filter applies only to ADSMADExplorerACLs. For other tables, or when
        	// sessionId is null, rows from all sessions are returned.
        	if (tableName.equalsIgnoreCase("ADSMADExplorerACLs") && sessionId != null)
        		criteria = criteria.and(new Criteria(Column.getColumn(tableName, "SESSION_ID"),  sessionId, QueryConstants.EQUAL));
        	sq.setCriteria(criteria);
        	
        	SortColumn sortCol = null;
        	Column column = Column.getColumn(tableName, columnName);
        	// Only the exact string "true" sorts ascending, so "TRUE", "yes" or any other value
        	// sorts descending.
        	if (ascending.equals("true"))
        		sortCol = new SortColumn(column, true);
        	else
        		sortCol = new SortColumn(column, false);
        	sq.addSortColumn(sortCol); 
        	
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            System.out.println("DataObject isEmpty? "+dataObj.isEmpty());
            if (!dataObj.isEmpty()) {
                list = CommonUtil.getList(dataObj, keyProps, tableName);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
    
    /**
     * Builds the same query as the eight-argument getACLS, but returns the raw DataObject. It
     * returns null on failure and an empty DataObject when nothing matches.
     */
    public static DataObject getACLSdataObject(String tableName, String critCol, String critVal, String[] keyProps, String columnName, String ascending, String [] critValues, String sessionId) {
    	DataObject dataObj = null;
        try {
        	SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        	for (int i=0; i< keyProps.length; i++)
        		sq.addSelectColumn(Column.getColumn(tableName, keyProps[i]));
        	sq.addSelectColumn(Column.getColumn(tableName, "ACLS_ID"));
        	sq.addSelectColumn(Column.getColumn(tableName, critCol));
        	
        	Column col = Column.getColumn(tableName, critCol);
        	Criteria criteria = new Criteria(col, critVal, QueryConstants.EQUAL);
        	if (critValues != null && critValues.length > 0)
        	{
        		if (tableName.equalsIgnoreCase("ADSMPermissionDetails") || tableName.equalsIgnoreCase("ADSMSubnetPermissionDetails"))
        			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "INPUT_DN"),critValues, QueryConstants.IN));
        		else
        		{
        			critValues[0] = critValues[0]+"*";
        			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "INPUT_DN"),  critValues[0], QueryConstants.LIKE));        			
        		}    		
        	}

        	if (tableName.equalsIgnoreCase("ADSMADExplorerACLs") && sessionId != null)
        		criteria = criteria.and(new Criteria(Column.getColumn(tableName, "SESSION_ID"),  sessionId, QueryConstants.EQUAL));
        	sq.setCriteria(criteria);
        	
        	SortColumn sortCol = null;
        	Column column = Column.getColumn(tableName, columnName);
        	if (ascending.equals("true"))
        		sortCol = new SortColumn(column, true);
        	else
        		sortCol = new SortColumn(column, false);
        	sq.addSortColumn(sortCol); 
        	
            dataObj = CommonUtil.getPersistence().get(sq);
            System.out.println("DataObject isEmpty? "+dataObj.isEmpty());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return dataObj;
    }
    
    /**
     * Counts ACLS_ID values under the same filters as getACLSdataObject, so the count can be used
     * to size a page of those rows. Any failure yields 0.
     */
    public static Integer getACLSDOCount (String tableName, String critCol, String critVal, String [] critValues, String sessionId)
    {
    	Integer count = 0;
    	try {    	
    		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
    		Column col = Column.getColumn(tableName, critCol);
    		sq.addSelectColumn(Column.getColumn(tableName, "ACLS_ID").count());
    		
        	Criteria criteria = new Criteria(col, critVal, QueryConstants.EQUAL);
        	if (critValues != null && critValues.length > 0)
        	{
        		if (tableName.equalsIgnoreCase("ADSMPermissionDetails") || tableName.equalsIgnoreCase("ADSMSubnetPermissionDetails"))
        			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "INPUT_DN"),critValues, QueryConstants.IN));
        		else
        		{
        			// Like getACLS, this appends "*" to the caller's first filter value in place.
        			critValues[0] = critValues[0]+"*";
        			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "INPUT_DN"),  critValues[0], QueryConstants.LIKE));        			
        		}    		
        	}

        	if (tableName.equalsIgnoreCase("ADSMADExplorerACLs") && sessionId != null)
        		criteria = criteria.and(new Criteria(Column.getColumn(tableName, "SESSION_ID"),  sessionId, QueryConstants.EQUAL));
        	sq.setCriteria(criteria);
    		
    		count = DBUtil.getCount(sq);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	return count;
    }
    
    /**
     * All three deletes share one try, so a failure on one table skips the deletes that follow it.
     * A sessionId with no rows deletes nothing.
     */
    public static void cleanUp(String sessionId)
    {
    	try { 
            Criteria crit = new Criteria(Column.getColumn("ADSMADExplorerACLs", "SESSION_ID"), sessionId, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(crit);
            crit = new Criteria(Column.getColumn("ADSMFolderACLs", "SESSION_ID"), sessionId, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(crit);
            crit = new Criteria(Column.getColumn("ADSMShareACLs", "SESSION_ID"), sessionId, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(crit);    		
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This paged variant selects no ACLS_ID column and has no session filter. Every critValues
     * entry becomes a prefix test on INPUT_DN, and the tests are joined with OR. For example,
     * {"A","B"} gives INPUT_DN LIKE "A*" OR LIKE "B*".
     */
    public static ArrayList getACLS(String tableName, String critCol, String critVal, String[] keyProps, String columnName, String ascending, String [] critValues, int range, String startIndex) {
        ArrayList list = null;
        try {
        	SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        	for (int i=0; i< keyProps.length; i++)
        		sq.addSelectColumn(Column.getColumn(tableName, keyProps[i]));
        	sq.addSelectColumn(Column.getColumn(tableName, critCol));
        	
        	Column col = Column.getColumn(tableName, critCol);
        	Criteria criteria = new Criteria(col, critVal, QueryConstants.EQUAL);
        	if (critValues != null && critValues.length > 0)
        	{
                // OR together a prefix match on INPUT_DN for each filter value
                Criteria filterCriteria = null;
                String [] escapeChars = new String[] {"\\"};
        		for( int i = 0 ; i < critValues.length ; i++ )
        		{
        			// Every element of the caller's array gets "*" appended, and each element is
        			// then passed to CommonUtil.escapeString with backslash as the only listed
        			// character before use.
        			critValues [i] = critValues [i]+"*";
                    if( filterCriteria == null )
                    {
                    	filterCriteria = new Criteria(Column.getColumn(tableName,"INPUT_DN"),CommonUtil.escapeString(critValues [i],escapeChars), QueryConstants.LIKE);
                    }
                    else
                    {
                    	filterCriteria = filterCriteria.or(new Criteria(Column.getColumn(tableName,"INPUT_DN"),CommonUtil.escapeString(critValues [i],escapeChars), QueryConstants.LIKE));
            		}
        		}
        		
        		// The OR group is combined with AND, so a row must match critVal and at least one
        		// prefix.
        		criteria = criteria.and(filterCriteria);
        	}
        	sq.setCriteria(criteria);
        	
        	SortColumn sortCol = null;
        	Column column = Column.getColumn(tableName, columnName);
        	if (ascending.equals("true"))
        		sortCol = new SortColumn(column, true);
        	else
        		sortCol = new SortColumn(column, false);
        	sq.addSortColumn(sortCol);
        	// A startIndex of "-1" returns every matching row. Any other number limits the query
        	// with a Range built from it and range. A non-numeric string throws
        	// NumberFormatException, which is caught, so the method returns null.
        	int index=Integer.parseInt(startIndex);
        	if (index!=-1)
        	sq.setRange(new Range(index,range));
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            System.out.println("DataObject isEmpty? "+dataObj.isEmpty());
            if (!dataObj.isEmpty()) {
                list = CommonUtil.getList(dataObj, keyProps, tableName);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Counts PERMISSION_ID values under the same critVal and OR-of-prefixes filter as the paged
     * getACLS. It appends "*" to the caller's filter values in the same way. Any failure yields 0.
     */
    public static Integer getACLSCount (String tableName, String critCol, String critVal, String [] critValues)
    {
    	Integer count = 0;
    	try {    	
    		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
    		Column col = Column.getColumn(tableName, "PERMISSION_ID");
    		sq.addSelectColumn(col.count());
    		
        	Criteria criteria = new Criteria(Column.getColumn(tableName, critCol), critVal, QueryConstants.EQUAL);
        	if (critValues != null && critValues.length > 0)
        	{        		
                Criteria filterCriteria = null;
                String [] escapeChars = new String[] {"\\"};
        		for( int i = 0 ; i < critValues.length ; i++ )
        		{
        			critValues [i] = critValues [i]+"*";
                    if( filterCriteria == null )
                    {
                    	filterCriteria = new Criteria(Column.getColumn(tableName,"INPUT_DN"),CommonUtil.escapeString(critValues [i],escapeChars), QueryConstants.LIKE);
                    }
                    else
                    {
                    	filterCriteria = filterCriteria.or(new Criteria(Column.getColumn(tableName,"INPUT_DN"),CommonUtil.escapeString(critValues [i],escapeChars), QueryConstants.LIKE));
            		}
        		}
        		
        		criteria = criteria.and(filterCriteria);        			          			      		        			
        	}
        	sq.setCriteria(criteria);
    		
    		count = DBUtil.getCount(sq);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	return count;
    }

    /**
     * Rows are limited to one session for any table. The session is the genId request parameter
     * when present, or otherwise the id of the HTTP session.
     */
    public static ArrayList getACLSForSession(String tableName, String critCol, String critVal, String[] keyProps, String columnName, String ascending,HttpServletRequest request) {
    	ArrayList list = null;
    	String genId=null;
    	if(request.getParameter("genId")!=null) 
    		genId = request.getParameter("genId");
		// This is called outside the try, even when genId is set, so getSession may create an HTTP
		// session as a side effect.
		HttpSession session = request.getSession();    	
        try {
        	SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        	for (int i=0; i< keyProps.length; i++)
        		sq.addSelectColumn(Column.getColumn(tableName, keyProps[i]));
        	sq.addSelectColumn(Column.getColumn(tableName, "ACLS_ID"));
        	  sq.addSelectColumn(Column.getColumn(tableName, critCol));
        	  
              Column col = Column.getColumn(tableName, critCol);
              Criteria criteria = new Criteria(col, critVal, QueryConstants.EQUAL);
              if(genId != null )
                  criteria = criteria.and(new Criteria(Column.getColumn(tableName,"SESSION_ID"),genId, QueryConstants.EQUAL));
              else
                  criteria = criteria.and(new Criteria(Column.getColumn(tableName,"SESSION_ID"),session.getId(), QueryConstants.EQUAL));              
        	  sq.setCriteria(criteria);
        	
        	SortColumn sortCol = null;
        	Column column = Column.getColumn(tableName, columnName);
        	if (ascending.equals("true"))
        		sortCol = new SortColumn(column, true);
        	else
        		sortCol = new SortColumn(column, false);
        	sq.addSortColumn(sortCol); 
        	
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            System.out.println("DataObject isEmpty? "+dataObj.isEmpty());
            if (!dataObj.isEmpty()) {
                list = CommonUtil.getList(dataObj, keyProps, tableName);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
    /**
     * The SESSION_ID filter is always added here, whatever the table. A null sessionId is passed
     * straight into the criterion.
     */
    public static DataObject getACLSdataObjectForSession(String tableName, String critCol, String critVal, String[] keyProps, String columnName, String ascending,String sessionId) {
    	DataObject dataObj = null;
        try {
        	SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        	for (int i=0; i< keyProps.length; i++)
        		sq.addSelectColumn(Column.getColumn(tableName, keyProps[i]));
        	sq.addSelectColumn(Column.getColumn(tableName, "ACLS_ID"));
        	sq.addSelectColumn(Column.getColumn(tableName, critCol));
        	
        	Column col = Column.getColumn(tableName, critCol);
        	Criteria criteria = new Criteria(col, critVal, QueryConstants.EQUAL);
        	criteria = criteria.and(new Criteria(Column.getColumn(tableName, "SESSION_ID"),  sessionId, QueryConstants.EQUAL));
        	sq.setCriteria(criteria);
        	
        	SortColumn sortCol = null;
        	Column column = Column.getColumn(tableName, columnName);
        	if (ascending.equals("true"))
        		sortCol = new SortColumn(column, true);
        	else
        		sortCol = new SortColumn(column, false);
        	sq.addSortColumn(sortCol); 
        	
            dataObj = CommonUtil.getPersistence().get(sq);
            System.out.println("DataObject isEmpty? "+dataObj.isEmpty());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return dataObj;
    }
    
    /**
     * Counts ACLS_ID values for critVal within a single session. The critValues argument is not
     * used in the query, and any failure yields 0.
     */
    public static Integer getACLSDOCountForSession (String tableName, String critCol, String critVal, String [] critValues, String sessionId)
    {
    	Integer count = 0;
    	try {    	
    		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
    		Column col = Column.getColumn(tableName, critCol);
    		sq.addSelectColumn(Column.getColumn(tableName, "ACLS_ID").count());
    		
        	Criteria criteria = new Criteria(col, critVal, QueryConstants.EQUAL);
        	criteria = criteria.and(new Criteria(Column.getColumn(tableName, "SESSION_ID"),  sessionId, QueryConstants.EQUAL));
        	sq.setCriteria(criteria);
        	sq.setCriteria(criteria);
    		count = DBUtil.getCount(sq);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	return count;
    }
}
