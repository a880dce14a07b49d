package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ADMPAuthUtil {

    private static Logger logger = Logger.getLogger(ADMPAuthUtil.class.getName());

    /**
     * All auth token rows of the login that match the criteria, sorted by sortCol; null when the
     * read fails.
     */
    public static DataObject getAllAuthTicketRows(Criteria criteria, Long loginId, String sortCol, Boolean isAscending) {
        // Returns null when the read fails, so callers must check before using the result.
        DataObject dataObj = null;
        try {
            Criteria loginCriteria = new Criteria(Column.getColumn("AdmpMobileAuthTokens", "LoginId"), loginId, QueryConstants.EQUAL);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AdmpMobileAuthTokens"));
            // The login criteria always applies and a given criteria only narrows it, so rows of
            // another login are never returned.
            sq.setCriteria(criteria == null ? loginCriteria : criteria.and(loginCriteria));
            sq.addSelectColumn(Column.getColumn("AdmpMobileAuthTokens", "*"));
            // sortCol must name a column of AdmpMobileAuthTokens.
            sq.addSortColumn(new SortColumn(Column.getColumn("AdmpMobileAuthTokens", sortCol), isAscending));
            dataObj = DataAccess.get(sq);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while reading the auth tokens of " + loginId, e);
        }
        return dataObj;
    }
}
