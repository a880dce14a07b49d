/*
 * Records and checks entries in the APFMembershipWatchList table, where each entry is keyed by app
 * config id, parent id and the membership type's code. isParentBeingWatched selects rows that
 * match all three values and reports whether any came back. addParentToWatchList writes one new
 * row with the same three columns through the persistence layer. Because both use the same column
 * names and the same getMembershipType() value, a row added for a set of arguments is found by a
 * check with those same arguments.
 */
package com.calvodex.wsmfw.apf.cache.membership_cache;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.cache.membership_cache.enums.APFMembershipType;

import static com.calvodex.wsmfw.apf.cache.membership_cache.constants.APFMembershipCacheConstants.MEMBERSHIP_BUFFER_APP_CONFIG_ID;
import static com.calvodex.wsmfw.apf.cache.membership_cache.constants.APFMembershipCacheConstants.MEMBERSHIP_BUFFER_PARENT_ID;

public class APFMemberWatchListService {

    private static final String APF_MEMBERSHIP_WATCHLIST = "APFMembershipWatchList";
    private static final String WATCHLIST_PARENT_TYPE = "PARENT_TYPE";

    public static boolean isParentBeingWatched(APFMembershipType membershipType, Long appConfigId, Object parentId) throws DataAccessException {

        SelectQuery presenceCheckSQ = new SelectQueryImpl(Table.getTable(APF_MEMBERSHIP_WATCHLIST));
        // All columns are selected, but the result is only tested for emptiness.
        presenceCheckSQ.addSelectColumn(Column.getColumn(null, "*"));

        // All three conditions must hold. The same parent id under another membership type, or
        // under another app config, does not count as watched.
        Criteria criteria = new Criteria(Column.getColumn(APF_MEMBERSHIP_WATCHLIST, MEMBERSHIP_BUFFER_PARENT_ID), parentId, QueryConstants.EQUAL)
                .and(Column.getColumn(APF_MEMBERSHIP_WATCHLIST, MEMBERSHIP_BUFFER_APP_CONFIG_ID), appConfigId, QueryConstants.EQUAL)
                .and(Column.getColumn(APF_MEMBERSHIP_WATCHLIST, WATCHLIST_PARENT_TYPE), membershipType.getMembershipType(), QueryConstants.EQUAL);

        presenceCheckSQ.setCriteria(criteria);

        DataObject presenceCheckDO = CommonUtil.getPersistence().get(presenceCheckSQ);

        // Any number of matching rows, duplicates included, gives true.
        return !presenceCheckDO.isEmpty();
    }

    /**
     * Builds the row, wraps it in a fresh data object and hands it to update so the row is
     * persisted. No presence check is made here.
     */
    public static void addParentToWatchList(APFMembershipType membershipType, Long appConfigId, Object parentId) throws DataAccessException {

        DataObject newDO = CommonUtil.getPersistence().constructDataObject();
        Row watchListRow = getWatchListRow(membershipType, appConfigId, parentId);
        newDO.addRow(watchListRow);

        CommonUtil.getPersistence().update(newDO);
    }

    /**
     * The columns set here are the ones isParentBeingWatched filters on, so the two methods agree
     * on what identifies a watched parent.
     */
    private static Row getWatchListRow(APFMembershipType membershipType, Long appConfigId, Object parentId) {

        Row newRow = new Row(APF_MEMBERSHIP_WATCHLIST);
        newRow.set(MEMBERSHIP_BUFFER_APP_CONFIG_ID, appConfigId);
        newRow.set(MEMBERSHIP_BUFFER_PARENT_ID, parentId);
        newRow.set(WATCHLIST_PARENT_TYPE, membershipType.getMembershipType());

        return newRow;
    }
}
