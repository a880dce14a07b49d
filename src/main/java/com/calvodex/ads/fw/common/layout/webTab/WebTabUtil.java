/*
 * Reads a web tab's name from FwWebTabs by tab id; the Object overload turns an id of any form
 * into a Long through its string text and then runs the same query.
 */
package com.calvodex.ads.fw.common.layout.webTab;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class WebTabUtil {

    /**
     * A null id throws NullPointerException, and non-numeric text throws NumberFormatException.
     */
    public static String getWebTabName(Object webTabId) throws DataAccessException {
        return getWebTabName(Long.valueOf(Long.parseLong(webTabId.toString())));
    }

    /**
     * Selects TAB_ID and TAB_NAME of the FwWebTabs row with this id and returns the name through
     * getFirstValue.
     */
    public static String getWebTabName(Long webTabId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(WebTabConstants.FW_WEB_TABS));
        query.addSelectColumn(Column.getColumn(WebTabConstants.FW_WEB_TABS, WebTabConstants.TAB_ID));
        query.addSelectColumn(Column.getColumn(WebTabConstants.FW_WEB_TABS, WebTabConstants.TAB_NAME));
        query.setCriteria(new Criteria(Column.getColumn(WebTabConstants.FW_WEB_TABS, WebTabConstants.TAB_ID), webTabId, QueryConstants.EQUAL));
        DataObject dobj = CommonUtil.getPersistence().get(query);
        return (String) dobj.getFirstValue(WebTabConstants.FW_WEB_TABS, WebTabConstants.TAB_NAME);
    }
}
