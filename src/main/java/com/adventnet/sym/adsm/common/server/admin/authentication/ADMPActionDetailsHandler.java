/*
 * Reads the ADMPActionDetails table and turns its rows into lists of Hashtables holding
 * ACTION_NAME and ACTION_ID, or returns the raw DataObject. Rows link to a parent through
 * PARENT_ID: one method returns the direct children of a given id, while the no-argument
 * getActionDetails loads the whole table once and passes it to the recursive overload, which
 * builds the full tree in memory by filtering that DataObject rather than querying again. Every
 * method prints and swallows exceptions, returning an empty list or null instead.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class ADMPActionDetailsHandler {

    /**
     * Returns only the direct children of id, ordered by ACTION_ID and then PRIORITY;
     * grandchildren are not included and no CHILD_LIST is built. Hashtable rejects null values, so
     * a row with a null ACTION_NAME throws inside the loop and the catch returns the entries
     * collected so far.
     */
    public static ArrayList getActionDetails(Long id) {
        ArrayList ret = new ArrayList();

        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPActionDetails"));
            Column col = Column.getColumn("ADMPActionDetails", "ACTION_ID");
            SortColumn sort = new SortColumn(col, true);
            col = Column.getColumn("ADMPActionDetails", "PRIORITY");
            SortColumn sort1 = new SortColumn(col, true);
            ArrayList list = new ArrayList();
            list.add(sort);
            list.add(sort1);
            query.addSortColumns(list);
            query.addSelectColumn(Column.getColumn("ADMPActionDetails", "*"));
            Criteria crit = new Criteria(Column.getColumn("ADMPActionDetails", "PARENT_ID"), id, QueryConstants.EQUAL);
            query.setCriteria(crit);
            DataObject obj = CommonUtil.getPersistence().get(query);
            Iterator it = obj.getRows("ADMPActionDetails");
            while (it.hasNext()) {
                Hashtable hash = new Hashtable();
                Row r = (Row) it.next();
                Long id1 = (Long) r.get("ACTION_ID");
                hash.put("ACTION_NAME", r.get("ACTION_NAME"));
                hash.put("ACTION_ID", id1);
                ret.add(hash);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns every row sorted only by PRIORITY, or null if the query fails, so callers must check
     * for null.
     */
    public static DataObject getActionDetailsObj() {
        DataObject dataObject = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPActionDetails"));
            query.addSelectColumn(Column.getColumn("ADMPActionDetails", "*"));

            SortColumn sortColumn = new SortColumn(Column.getColumn("ADMPActionDetails","PRIORITY"),true);
            query.addSortColumn(sortColumn);

            dataObject = CommonUtil.getPersistence().get(query);

        } catch(Exception e) {
            System.out.println("Exception Occurs while getting ActionDetailsObject");
            e.printStackTrace();
        }

        return dataObject;
    }
    
    /**
     * The action argument names the column to sort by first, with PRIORITY as tie-breaker; no
     * filter is applied, so all rows come back, and any failure returns null.
     */
    public static DataObject getActionDetailsObj(String action) {
        DataObject obj = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPActionDetails"));
            Column col = Column.getColumn("ADMPActionDetails", action);
            SortColumn sort = new SortColumn(col, true);
            col = Column.getColumn("ADMPActionDetails", "PRIORITY");
            SortColumn sort1 = new SortColumn(col, true);
            ArrayList list = new ArrayList();
            list.add(sort);
            list.add(sort1);
            query.addSortColumns(list);
            query.addSelectColumn(Column.getColumn("ADMPActionDetails", "*"));
            obj = CommonUtil.getPersistence().get(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }


    /**
     * 
     * @return list of top-level actions, each as a Hashtable that holds its child actions under CHILD_LIST
     */
    public static ArrayList getActionDetails() {
        // Example: rows A (id 1, no parent), B (id 2, parent 1) and C (id 3, parent 1) give one
        // entry for A whose CHILD_LIST holds B and C; a leaf has no CHILD_LIST key at all.
        ArrayList ret = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPActionDetails"));
            Column col = Column.getColumn("ADMPActionDetails", "ACTION_ID");
            SortColumn sort = new SortColumn(col, true);
            col = Column.getColumn("ADMPActionDetails", "PRIORITY");
            SortColumn sort1 = new SortColumn(col, true);
            ArrayList list = new ArrayList();
            list.add(sort);
            list.add(sort1);
            query.addSortColumns(list);
            query.addSelectColumn(Column.getColumn("ADMPActionDetails", "*"));
            DataObject obj = CommonUtil.getPersistence().get(query);
            // Top-level actions are those whose PARENT_ID is null; this criteria is applied to the
            // rows already loaded, not sent to the database.
            Criteria crit = new Criteria(Column.getColumn("ADMPActionDetails", "PARENT_ID"), null, QueryConstants.EQUAL);
            ret = getActionDetails(obj, crit);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Depth-first: each matching row's children are found by calling itself with a PARENT_ID
     * criteria on the same DataObject, so that DataObject must already hold every descendant. The
     * parent links must form a tree; a cycle would recurse until the stack overflows, and that
     * error is not caught by the Exception handler here.
     */
    public static ArrayList getActionDetails(DataObject obj, Criteria crit) {
        ArrayList l = new ArrayList();
        try {
            Iterator it = obj.getRows("ADMPActionDetails", crit);
            while (it.hasNext()) {
                Hashtable hash = new Hashtable();
                Row r = (Row) it.next();
                Long id = (Long) r.get("ACTION_ID");
                hash.put("ACTION_NAME", r.get("ACTION_NAME"));
                hash.put("ACTION_ID", id);
                Criteria c = new Criteria(Column.getColumn("ADMPActionDetails", "PARENT_ID"), id, QueryConstants.EQUAL);
                ArrayList child = getActionDetails(obj, c);
                // CHILD_LIST is added only when non-empty, so its presence means the action has
                // children.
                if (child.size() > 0) {
                    hash.put("CHILD_LIST", child);
                }
                l.add(hash);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return l;
    }

}
