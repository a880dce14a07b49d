/*
 * Caches the rows of the ADSSecretKeys table as a key-to-value JSON object, loads it once at class
 * initialization, and serves lookups from that cache. removeADSSecretKeysNonUVHValues collects the
 * SECRET_ID values that UVHValues lists for this table. For each cached key that has both a listed
 * row and an unlisted row, it deletes the unlisted row and then reloads the cache. Lookups see
 * database changes only after such a reload.
 */
package com.calvodex.ads.fw.security;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SecretHandler {

    private static Logger out = Logger.getLogger("ADSLogger");

    private static String tableName = "ADSSecretKeys";
    /**
     * Replaced whole on reload. If loading fails it is an empty object, and every lookup then
     * returns null.
     */
    private static JSONObject secretKeys = new JSONObject();
    static {
        secretKeys = getSecretKeys();
    }

    /**
     * Returns null for any key absent from the cache, including when the table was empty or could
     * not be read.
     */
    public static String getSecret(String key) {
        String secretKey = null;
        try {
            if (secretKeys.has(key)) {
                secretKey = secretKeys.optString(key, null);
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in getSecret" + e.getMessage());
        }
        return secretKey;
    }

    private static JSONObject getSecretKeys() {
        JSONObject secretKeys = new JSONObject();
        try {
            DataObject dO = CommonUtil.getPersistence().get(tableName, (Criteria) null);
            // If SECRET_KEY values repeat, put keeps the value of the last row read for that key.
            if (!dO.isEmpty()) {
                Row row;
                Iterator it = dO.getRows(tableName);
                while (it.hasNext()) {
                    row = (Row) it.next();
                    secretKeys.put((String) row.get("SECRET_KEY"), row.get("SECRET_VALUE"));
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in getSecretKeys" + e.getMessage());
        }

        return secretKeys;
    }

    public static void removeADSSecretKeysNonUVHValues() {
        try {
            String ADSSECRETKEY_TABLE = "ADSSecretKeys";
            String SECRET_ID = "SECRET_ID";
            String SECRET_KEY = "SECRET_KEY";
            ArrayList<Long> uvhSecretIds = new ArrayList();
            Criteria uvhCri = new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), ADSSECRETKEY_TABLE, QueryConstants.EQUAL);
            uvhCri = uvhCri.and(new Criteria(Column.getColumn("UVHValues", "COLUMN_NAME"), SECRET_ID, QueryConstants.EQUAL, false));
            DataObject uvhDo = CommonUtil.getPersistence().get("UVHValues", uvhCri);
            if (!uvhDo.isEmpty()) {
                Row row;
                Iterator it = uvhDo.getRows("UVHValues");
                while (it.hasNext()) {
                    row = (Row) it.next();
                    // Collects the SECRET_ID values recorded for ADSSecretKeys in UVHValues.
                    uvhSecretIds.add((Long) row.get("GENVALUES"));
                }
            }
            // The same id list splits the table into rows it names (IN) and all other rows
            // (NOT_IN).
            Criteria uvhSecKeyCri = new Criteria(Column.getColumn(ADSSECRETKEY_TABLE, SECRET_ID), uvhSecretIds.toArray(), QueryConstants.IN);
            DataObject uvhSecKeyDo = CommonUtil.getPersistence().get(ADSSECRETKEY_TABLE, uvhSecKeyCri);

            Criteria nonuvhSecKeyCri = new Criteria(Column.getColumn(ADSSECRETKEY_TABLE, SECRET_ID), uvhSecretIds.toArray(), QueryConstants.NOT_IN);
            DataObject nonuvhSecKeyDo = CommonUtil.getPersistence().get(ADSSECRETKEY_TABLE, nonuvhSecKeyCri);

            // Nothing is deleted unless both groups are non-empty. With no listed ids, the method
            // only reloads the cache.
            if (!nonuvhSecKeyDo.isEmpty() && !uvhSecKeyDo.isEmpty() && uvhSecretIds.size() > 0) {
                // Only cached keys are checked, so keys added to the table since the last load are
                // not examined.
                Iterator it = secretKeys.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    Criteria cri = new Criteria(Column.getColumn(ADSSECRETKEY_TABLE, SECRET_KEY), key, QueryConstants.EQUAL);
                    Row uvhRow = uvhSecKeyDo.getRow(ADSSECRETKEY_TABLE, cri);
                    Row nonuvhRow = nonuvhSecKeyDo.getRow(ADSSECRETKEY_TABLE, cri);
                    // Keys found in just one group are left alone. A key present in both keeps its
                    // listed row, and its unlisted row is deleted.
                    if (uvhRow != null && nonuvhRow != null) {
                        CommonUtil.getPersistence().delete(nonuvhRow);
                    }
                }
            }
            // Reloads so the cache reflects the deletions.
            secretKeys = getSecretKeys();
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in updateADSSecretKeys:" + e.getMessage());
        }
    }
}
