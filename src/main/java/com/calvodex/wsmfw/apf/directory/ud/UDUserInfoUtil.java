/*
 * Keeps two cached hashes of user identity records, one keyed by ZUID and one by AAA user ID. Each
 * value is a JSON string holding zuid, aaaUserId and email, taken from a non-deleted AaaUser row.
 * The bulk loaders fill a hash for a set of IDs with one IN query. The single-ID getters read the
 * cache first; on a miss they query the database and cache just that one entry. Both paths use the
 * APP_ACCOUNT scope and DEFAULT_TIMEOUT, so entries written either way share the same key space
 * and expiry value.
 */
package com.calvodex.wsmfw.apf.directory.ud;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.cache.CacheMetaData;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class UDUserInfoUtil {

    public static class Constants {
        /**
         * Passed as the expiry argument of every putHash call in this class; CacheHandler decides
         * its unit.
         */
        public static final Long DEFAULT_TIMEOUT = 180L;
        public static final String ZUID = "zuid";
        public static final String AAA_USER_ID = "aaaUserId";
        public static final String EMAIL = "email";
    }

    public static class CacheKeys {
        public static final String ZUID_VS_UD_USER_INFO = "ZUID_VS_UD_USER_INFO";
        public static final String AAA_USER_ID_VS_UD_USER_INFO = "AAA_USER_ID_VS_UD_USER_INFO";
    }

    public static void cacheUserInfoByZuids(Set<Long> zuids) {
        loadUserInfoDataFromDBToCache(CacheKeys.ZUID_VS_UD_USER_INFO, "ZUID", zuids);
    }

    public static void cacheUserInfoByAAAIds(Set<Long> aaaIds) {
        loadUserInfoDataFromDBToCache(CacheKeys.AAA_USER_ID_VS_UD_USER_INFO, "USER_ID", aaaIds);
    }

    public static JSONObject getUserInfoForZuid(Long zuid) {
        if (zuid == null) {
            return null;
        }
        // A null here covers both an expired entry and an ID that was never cached, and both fall
        // through to a database lookup. Unknown or deleted users return null and are never cached,
        // so every lookup of such an ID queries the database again.
        String udUserInfoStr = CacheHandler.getHash(CacheMetaData.CacheScope.APP_ACCOUNT, CacheKeys.ZUID_VS_UD_USER_INFO, zuid.toString());
        if (udUserInfoStr == null) {
            return getUserInfoDataFromDB(CacheKeys.ZUID_VS_UD_USER_INFO, "ZUID", zuid);
        }
        return new JSONObject(udUserInfoStr);
    }

    public static JSONObject getUserInfoForAAAId(Long aaaUserId) {
        if (aaaUserId == null) {
            return null;
        }
        String udUserInfoStr = CacheHandler.getHash(CacheMetaData.CacheScope.APP_ACCOUNT, CacheKeys.AAA_USER_ID_VS_UD_USER_INFO, aaaUserId.toString());
        if (udUserInfoStr == null) {
            return getUserInfoDataFromDB(CacheKeys.AAA_USER_ID_VS_UD_USER_INFO, "USER_ID", aaaUserId);
        }
        return new JSONObject(udUserInfoStr);
    }

    /**
     * Returns the whole hash, and each value is still a JSON string that the caller must parse.
     */
    public static Map<String, String> getZuidVsUserInfo() {
        return CacheHandler.getHash(CacheMetaData.CacheScope.APP_ACCOUNT, CacheKeys.ZUID_VS_UD_USER_INFO);
    }

    public static Map<String, String> getAAAUserIdVsUserInfo() {
        return CacheHandler.getHash(CacheMetaData.CacheScope.APP_ACCOUNT, CacheKeys.AAA_USER_ID_VS_UD_USER_INFO);
    }

    private static void loadUserInfoDataFromDBToCache(String cacheKey, String columnName, Set<Long> userIds) {
        try {
            Map<String, String> idVsUDUserInfo = new HashMap<>();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
            // Only rows whose column value is in the given set and whose IS_DELETED is false are
            // fetched. A requested ID with no such row simply gets no entry.
            Criteria criteria = new Criteria(Column.getColumn("AaaUser", columnName), userIds.toArray(), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("AaaUser", "IS_DELETED"), false, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("AaaUser", "ZUID"));
            selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("AaaUser", "EMAIL"));

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> rows = dataObject.getRows("AaaUser");
            while (rows.hasNext()) {
                Row row = rows.next();
                Long aaaUserId = row.getLong("USER_ID");
                Long zuid = row.getLong("ZUID");
                String email = row.getString("EMAIL");
                JSONObject udUserInfoJson = new JSONObject();
                udUserInfoJson.put(Constants.ZUID, zuid);
                udUserInfoJson.put(Constants.AAA_USER_ID, aaaUserId);
                udUserInfoJson.put(Constants.EMAIL, email);
                // The key follows the lookup column. For columnName USER_ID and a row with USER_ID
                // 42 and ZUID 900, the key is "42"; for ZUID it would be "900". The stored JSON
                // value is the same either way.
                idVsUDUserInfo.put(columnName.equals("ZUID") ? zuid.toString() : aaaUserId.toString(), udUserInfoJson.toString());
            }
            // All entries are written in one putHash call after the loop. If the query throws
            // DataAccessException, it is rethrown as ADSException and nothing is written.
            CacheHandler.putHash(CacheMetaData.CacheScope.APP_ACCOUNT, cacheKey, idVsUDUserInfo, Constants.DEFAULT_TIMEOUT);
        } catch (DataAccessException e) {
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        }
    }

    private static JSONObject getUserInfoDataFromDB(String cacheKey, String columnName, Long value) {
        Criteria criteria = new Criteria(Column.getColumn("AaaUser", columnName), value, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("AaaUser", "IS_DELETED"), false, QueryConstants.EQUAL));
        Row aaaUserRow = DBUtil.getFirstRow("AaaUser", criteria);
        if (aaaUserRow != null) {
            Long aaaUserID = aaaUserRow.getLong("USER_ID");
            Long zuid = aaaUserRow.getLong("ZUID");
            String email = aaaUserRow.getString("EMAIL");
            JSONObject udUserInfoJson = new JSONObject();
            udUserInfoJson.put(Constants.ZUID, zuid);
            udUserInfoJson.put(Constants.AAA_USER_ID, aaaUserID);
            udUserInfoJson.put(Constants.EMAIL, email);
            // Only the requested ID is cached, under the hash for cacheKey, so a ZUID lookup does
            // not fill the AAA user ID hash.
            CacheHandler.putHash(CacheMetaData.CacheScope.APP_ACCOUNT, cacheKey, value.toString(), udUserInfoJson.toString(), Constants.DEFAULT_TIMEOUT);
            return udUserInfoJson;
        }
        return null;
    }
}
