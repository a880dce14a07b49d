/*
 * Keeps a per-user cache of the search fields each user has selected, loaded from persistence
 * through FieldSelectionUtil. writeDataObject adds any missing default-field mappings for the
 * given log types to the caller's DataObject, stores it, and then reloads that user's cache entry.
 * Each reload also resets SearchUtil's predefined log type data and OnPremLogtypeImpl's log type
 * field cache, so both are rebuilt after a field change. getUserCurrentFields loads lazily on
 * first access, and clearCache empties the cache for all users.
 */
package com.calvodex.ads.fw.onpremise.search;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.logtypefields.FieldUnit;
import com.calvodex.ads.fw.common.search.SearchDataFactory;
import com.calvodex.ads.fw.common.search.adapters.FieldAdapter;
import com.calvodex.ads.fw.common.search.util.FieldSelectionUtil;
import com.calvodex.ads.fw.common.search.util.SearchUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class OnPremFieldImpl implements FieldAdapter {

    /**
     * Static, so every instance shares one cache keyed by user id; the inner maps are handed to
     * callers as they are.
     */
    private static Map<Long, HashMap<String, ArrayList<String>>> currentFields = new ConcurrentHashMap<Long, HashMap<String, ArrayList<String>>>();

    @Override
    public void writeDataObject(DataObject dataObject , long userId, HashMap fieldsMap, Set<String> logTypeIds) throws Exception {
        // Rows must be added before the update so the new default mappings are stored in the same
        // persistence call.
        updateDataObject(dataObject, logTypeIds);

        ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().update(dataObject);

        // Reloading after the update makes the cache reflect what was just stored.
        populateFields(userId);
    }

    @Override
    public HashMap<String, ArrayList<String>> getUserCurrentFields(long userId)
            throws Exception {

        // When populateFields catches a NullPointerException it leaves no entry, so the get below
        // returns null for that user and the next call tries again.
        if (!currentFields.containsKey(userId)) {
            populateFields(userId);
        }

        return currentFields.get(userId);
    }

    @Override
    public String getLogType(JSONObject log) throws Exception {
        // The property lists candidate key names separated by commas, and the first one present in
        // the log wins: with keys "a,b" and a log holding both, the value under "a" is returned.
        String logTypeKeys = ObjectFactory.getServiceProperty("ads.search.logs.logtypekeys", "");
        String[] logTypeKeyArr = logTypeKeys.split(",");

        for(String key: logTypeKeyArr) {
            if(log.has(key)) {
                return log.optString(key,null);
            }
        }
        return null;
    }

    @Override
    public void Repopulate(long userId) throws Exception {
        populateFields(userId);
    }

    @Override
    public LinkedHashMap<String, LinkedHashMap<String, FieldUnit>> getFieldTypeVsFieldUnits() {
        // Returns a new empty map on each call; this implementation supplies no field units.
        return new LinkedHashMap<String, LinkedHashMap<String, FieldUnit>>();
    }

    private void populateFields(long userId) throws Exception {
		try {
			SelectQuery selectQuery = FieldSelectionUtil.getSelectedFieldQuery(userId);
			DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject()
			        .get(selectQuery);
		    currentFields.put(userId, FieldSelectionUtil.formattedSelectedFields(dataObject));
		}
		catch (NullPointerException exp) {
			// A NullPointerException while querying or formatting is treated as having no
			// selection, so the old entry is dropped rather than kept.
			currentFields.remove(userId);        
		}
        // Runs whether or not the load succeeded, so caches derived from field selections are
        // rebuilt afterwards.
        SearchUtil.setPredefinedLogTypeData(null);
        OnPremLogtypeImpl.clearLogTypeFieldDetailsCache();      
	}

    /**
     * Adds ADSLogTypeVsFieldVsUser rows for the default fields of the given
     * log types that are not yet mapped in the data object.
     * @param dataObject
     * @param logTypeIds
     * @throws DataAccessException
     */
	private void updateDataObject(DataObject dataObject,
			Set<String> logTypeIds) throws DataAccessException {
		// Finds the mapping rows that link the given log types to the default search fields,
		// through a join on FIELD_ID.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLogTypeVsFields"));
		selectQuery.addJoin(new Join(new Table("ADSLogTypeVsFields"), new Table("ADSFields"), new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
		Criteria criteria = new Criteria(Column.getColumn("ADSFields", "NAME"), SearchDataFactory.SEARCH_DEFAULT_FIELDS.toArray(), 8).and(new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), logTypeIds.toArray(), 8));
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(new Column("ADSLogTypeVsFields", "MAP_ID"));
		selectQuery.addSelectColumn(new Column("ADSLogTypeVsFields", "FIELD_ID"));
		selectQuery.addSelectColumn(new Column("ADSFields", "FIELD_ID"));
		selectQuery.addSelectColumn(new Column("ADSFields", "NAME"));
		DataObject adsFieldsDataObj = DBHandler.getPersistence().get(selectQuery);
		if(!adsFieldsDataObj.isEmpty()) {
			Iterator<Row> iterator = adsFieldsDataObj.getRows("ADSLogTypeVsFields");
			while (iterator.hasNext()) {
				Row row = iterator.next();
				Long mapId = (Long) row.get("MAP_ID");
				// Only MAP_IDs with no user row in the caller's DataObject get one, so repeated
				// calls add no duplicates.
				Row mapIdRow = dataObject.getRow("ADSLogTypeVsFieldVsUser", new Criteria(Column.getColumn("ADSLogTypeVsFieldVsUser", "MAP_ID"), mapId, 0));
				if (mapIdRow == null) {
					Row addRow = new Row("ADSLogTypeVsFieldVsUser");
					addRow.set("MAP_ID", mapId);
					addRow.set("PRIORITY", 1);
					// The user comes from UserHandler.getUserId(), not from the userId passed to
					// writeDataObject.
					addRow.set("USER_ID", UserHandler.getUserId());
					dataObject.addRow(addRow);
				}
			}
		}
	}

    @Override
    public void clearCache() throws Exception {
        currentFields.clear();
    }
}
