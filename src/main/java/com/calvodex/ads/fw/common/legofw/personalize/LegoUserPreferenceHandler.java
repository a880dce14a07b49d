/*
 * Stores one JSON preference object per user and preference name as a string in the
 * LegoUserPreferences table. The read and write methods each come in two forms: the form without a
 * user id takes it from UserHandler.getUserId and delegates to the form with one. Reads return
 * null when no row exists or its stored string is null or empty. Writes either insert a row or
 * replace the stored string, and an empty object is saved as null, so a later read of it returns
 * null.
 */
package com.calvodex.ads.fw.common.legofw.personalize;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import org.json.JSONObject;

public class LegoUserPreferenceHandler {


    public static JSONObject getLegoUserPreference (String name) {
        Long userId = UserHandler.getUserId();
        return getLegoUserPreference(userId, name);
    }


    /**
     * Both arguments are checked before any query, so a null user id or a blank name fails with
     * ADSException rather than matching nothing; the lookup takes the first row matching both
     * USER_ID and NAME.
     */
    public static JSONObject getLegoUserPreference (Long userId, String name) {
        if (userId == null) {
            throw new ADSException("User ID cannot be null");
        }
        if (name == null || name.isEmpty()) {
            throw new ADSException("Name cannot be null or empty");
        }

        Criteria userCri = new Criteria(Column.getColumn("LegoUserPreferences", "USER_ID"), userId, 0);
        Criteria legoUserPreferenceNameCri = new Criteria(Column.getColumn("LegoUserPreferences", "NAME"), name, 0);

        Criteria criteria = userCri.and(legoUserPreferenceNameCri);
        Row row = DBUtil.getFirstRow("LegoUserPreferences", criteria);
        if (row == null) {
            return null;
        }

        String preferenceJsonString = row.getString("PREFERENCE_JSON_STRING");
        if (preferenceJsonString == null || preferenceJsonString.isEmpty()) {
            return null;
        }
        // org.json throws JSONException here if the stored text is not a valid JSON object.
        return new JSONObject(preferenceJsonString);
    }


    public static void updateLegoUserPreference (String name, JSONObject legoUserPreferences) {
        Long userId = UserHandler.getUserId();
        updateLegoUserPreference(userId, name, legoUserPreferences);
    }


    /**
     * Works as an upsert on the (USER_ID, NAME) pair: one DataObject is loaded, then either given
     * a new row or has its existing row changed, and a single update call persists whichever
     * happened.
     */
    public static void updateLegoUserPreference (Long userId, String name, JSONObject legoUserPreferences) {
        if (userId == null) {
            throw new ADSException("User ID cannot be null");
        }
        if (name == null || name.isEmpty()) {
            throw new ADSException("Name cannot be null or empty");
        }

        // Turning {} into null clears the column instead of storing "{}", which is why the read
        // method later returns null for this pair.
        if (legoUserPreferences.isEmpty()) {
            legoUserPreferences = null;
        }
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("LegoUserPreferences"));
            Criteria userCri = new Criteria(Column.getColumn("LegoUserPreferences", "USER_ID"), userId, 0);
            Criteria legoUserPreferenceNameCri = new Criteria(Column.getColumn("LegoUserPreferences", "NAME"), name, 0);
            Criteria criteria = userCri.and(legoUserPreferenceNameCri);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("LegoUserPreferences", "*"));

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (dataObject.isEmpty()) {
                // No row exists for the pair yet, so the key columns must be set here along with
                // the JSON text.
                Row row = new Row("LegoUserPreferences");
                row.set("USER_ID", userId);
                row.set("NAME", name);
                row.set("PREFERENCE_JSON_STRING", legoUserPreferences == null ? null : legoUserPreferences.toString());
                dataObject.addRow(row);
            } else {
                // If several rows match the pair, only the first one is rewritten.
                Row row = dataObject.getFirstRow("LegoUserPreferences");
                row.set("PREFERENCE_JSON_STRING", legoUserPreferences == null ? null : legoUserPreferences.toString());
                dataObject.updateRow(row);
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch (DataAccessException e) {
            // The checked DataAccessException is wrapped so callers only deal with ADSException.
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, "Error updating Lego user preferences", e);
        }
    }

}
