/*
 * Static helpers that check and convert input for saved searches. They cover the count limit, name
 * rules, mapping log-type server values to ids, converting JSON arrays to lists, and whether the
 * current user reaches a saved search through a delegation. The helpers are independent of one
 * another and keep no state. Several of them read the current user or feature flags through
 * UserHandler and SearchDataFactory's feature adapter.
 */
package com.calvodex.ads.fw.common.search.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.feature.FeatureAdapter;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.search.SearchDataFactory;
import com.calvodex.ads.fw.common.technician.TechnicianAdapter;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONArray;

public class SavedSearchUtil {
    /**
     * With FEATURE_LIMIT_ADAPTER on, the adapter alone judges count against the SAVE_SEARCH limit.
     * Otherwise any count at or above MAX_NUM_SAVED_SEARCH throws; with a maximum of 10, a count
     * of 10 is refused and 9 passes.
     */
    public static void validateFeatureLimit(long count) throws Exception {
        FeatureAdapter featureAdapter = SearchDataFactory.getFeatureAdapter();
        if (featureAdapter.isEnabled("FEATURE_LIMIT_ADAPTER")) {
            featureAdapter.validateFeatureLimit("SAVE_SEARCH", count);
        } else {
            if (count >= SearchDataFactory.MAX_NUM_SAVED_SEARCH) {
                throw BaseStatusCode.getBaseStatusCode(7431, "ads.search.ss.errormsg.limit_exceeded");
            }
        }
    }

    /**
     * A name longer than 50 characters fails first; after that, any match of
     * SearchUtil.LOCATE_SPL_CHAR anywhere in the name fails. A null name throws
     * NullPointerException.
     */
    public static void validateSSName(String name) throws BaseStatusCode {
        if(name.length() > 50) {
            throw BaseStatusCode.getBaseStatusCode(7427, "ads.search.ss.errormsg.nameislarger");
        }

        Matcher m = SearchUtil.LOCATE_SPL_CHAR.matcher(name);

        if (m.find()) {
            throw BaseStatusCode.getBaseStatusCode(7427, "ads.search.ss.errormsg.hassplchar");
        }
    }

    /**
     * Returns the LOGTYPE_ID values in the same order as the given server values, one per element.
     */
    public static JSONArray getLogtypeIdsArray(JSONArray serverValues) throws Exception {
        DataObject dataObject = LogtypeFieldUtil.getLogtypesDO(false, null);
        JSONArray logTypeIds = new JSONArray();

        for (int i = 0; i < serverValues.length(); i++) {
            Row logtypeRow = dataObject.getRow("ADSLogTypes", new Criteria(Column.getColumn("ADSLogTypes" , "SERVER_VALUE"),serverValues.get(i),0));
            logTypeIds.put(logtypeRow.get("LOGTYPE_ID"));
        }

        return  logTypeIds;
    }

    public static boolean isShareSearchDeleteEnabled() throws Exception {
        // Returns true only when the SEARCH_DELETE_SHARE feature is not enabled, so the flag's
        // meaning is inverted here.
        return !(SearchDataFactory.getFeatureAdapter().isEnabled("SEARCH_DELETE_SHARE"));
    }

    /**
     * An empty array gives an empty list; getLong throws JSONException for an element it cannot
     * read as a long.
     */
    public static List<Long> convertToLongList(JSONArray jsonArray) {
        List<Long> list = new ArrayList<>();
        if (jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.getLong(i));
            }
        }
        return list;
    }

    /**
     * Returns true when any ADSSavedSearchDelegations row for saved search sId names either the
     * current user or one of the current user's role ids.
     */
    public static boolean validateSSId(Long sId) throws Exception {

        Long[] roleId = ((TechnicianAdapter) ObjectFactory.getInstance().getImpl("TECHNICIAN_SELECTOR_IMPL")).getUserRoleIds();

        SelectQuery ssDelegationsQuery = new SelectQueryImpl(Table.getTable("ADSSavedSearchDelegations"));
        ssDelegationsQuery.addSelectColumn(Column.getColumn("ADSSavedSearchDelegations","*"));

        Criteria criteria =new Criteria(Column.getColumn("ADSSavedSearchDelegations","USER_ID"), UserHandler.getUserId(), 0);
        criteria = criteria.or(new Criteria(Column.getColumn("ADSSavedSearchDelegations","ROLE_ID"), roleId, 8));
        // The saved-search condition is applied last, so it binds to both earlier conditions:
        // (user or role) and sId.
        criteria = criteria.and(new Criteria(Column.getColumn("ADSSavedSearchDelegations","SAVEDSEARCH_ID"), sId, 0));

        ssDelegationsQuery.setCriteria(criteria);
        DataObject dataObject= DBHandler.getPersistenceObject().get(ssDelegationsQuery);

        if(!dataObject.isEmpty())
            return true;

        return false;
    }
}
