/*
 * Keeps an in-memory cache of each user's selected search fields, loaded from the database through
 * FieldSelectionHandler. A write first adds default-field mappings to the user's DataObject, then
 * persists it, then reloads that user's cache entry. Each reload also clears SearchUtil's
 * predefined log type data and OnPremLogtypeImpl's field details cache, so both are rebuilt on
 * next use.
 */
package com.calvodex.ads.fw.onpremise.search;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.search.adapters.FieldAdapter;
import com.calvodex.ads.fw.common.search.handlers.FieldSelectionHandler;
import com.calvodex.ads.fw.common.search.util.SearchUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class OnPremFieldImpl implements FieldAdapter {

	/**
	 * Per-user field selection cache keyed by user id. It is a static map shared by all instances,
	 * and every access holds its lock.
	 */
	private static HashMap<Long, HashMap<String, ArrayList<String>>> currentFields = new HashMap<Long, HashMap<String, ArrayList<String>>>();
	/**
	 * Default field names come from a comma-separated service property, read once when the class
	 * loads. Later changes to the property do not reach this list.
	 */
	private static ArrayList<String> defaultFields = new ArrayList<String>(
			Arrays.asList(ObjectFactory.getServiceProperty("ads.search.fields.fieldSelection.defaultFields", "").split(",")));

	@Override
	public void writeDataObject(DataObject fieldsSelectedDO, long userId, HashMap fieldsMap, Set<String> logTypeIDList) throws Exception {
			// Order matters here. Default rows are added before the update so they are saved with
			// it, and the cache is reloaded only after the write so it reads the new rows.
			updateDataObject(fieldsSelectedDO, logTypeIDList, userId);
			ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().update(fieldsSelectedDO);
			populateFields(userId);
	}

	@Override
	public HashMap<String, ArrayList<String>> getUserCurrentFields(long userId) throws Exception {
		// The lock is released before populateFields runs its query, so lookups for other users
		// are not blocked. Two threads missing the same user may both load it, and the last put
		// wins. The second read returns null if loading ended in a NullPointerException, because
		// that path removes the entry.
		synchronized (currentFields) {
			if (currentFields.containsKey(userId))
				return currentFields.get(userId);
		}
		populateFields(userId);
		synchronized (currentFields) {
			return currentFields.get(userId);
		}
	}

	@Override
	public String getLogType(JSONObject row) throws Exception {
		// Keys are tried in the order the property lists them. The first key the row has decides
		// the result, even if its value is empty. Null is returned when no key matches.
		String[] logtypeKeys = ObjectFactory.getServiceProperty("ads.search.logs.logtypekeys", "").split(",");
		String logType = null;
		for (String logTypeKey : logtypeKeys) {
			if (row.has(logTypeKey)) {
				logType = row.optString(logTypeKey, null);
				break;
			}
		}
		return logType;
	}
	
	@Override
	public void Repopulate(long userId) throws Exception
	{
		populateFields(userId);
	}

	private void populateFields(long userId) throws Exception {
		try {
			FieldSelectionHandler fieldSelectionHandler = new FieldSelectionHandler();
			SelectQuery selectQuery = fieldSelectionHandler.getSelectedFieldQuery(userId);
			DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);
			HashMap<String, ArrayList<String>> formatted = fieldSelectionHandler.formattedSelectedFields(dataObject);
			synchronized (currentFields) {
				currentFields.put((Long) userId, formatted);
			}
		} catch (NullPointerException exp) {
			synchronized (currentFields) {
				currentFields.remove(userId);
			}
		}
		SearchUtil.setPredefinedLogTypeData(null);
		OnPremLogtypeImpl.clearLogTypeFieldDetailsCache();
	}

	/**
	 * Adds a priority-1 mapping row for each default field of the given log types that the user
	 * does not already have, so default fields cannot be unselected. Rows are added with the
	 * userId given to writeDataObject.
	 */
	private void updateDataObject(DataObject dataObject, Set<String> logTypeIdList, long userId) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLogTypeVsFields"));

		selectQuery.addJoin(new Join(new Table("ADSLogTypeVsFields"), new Table("ADSFields"), new String[] { "FIELD_ID" },
				new String[] { "FIELD_ID" }, Join.LEFT_JOIN));

		// Selects mappings whose field name is a default field and whose log type is in
		// logTypeIdList. The criteria on ADSFields.NAME keeps only LEFT_JOIN rows that have a
		// matching field.
		Criteria criteria = new Criteria(Column.getColumn("ADSFields", "NAME"), defaultFields.toArray(), QueryConstants.IN);
		criteria=criteria.and(new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), logTypeIdList.toArray(),QueryConstants.IN));
		selectQuery.setCriteria(criteria);

		selectQuery.addSelectColumn(new Column("ADSLogTypeVsFields", "MAP_ID"));
		selectQuery.addSelectColumn(new Column("ADSLogTypeVsFields", "FIELD_ID"));
		selectQuery.addSelectColumn(new Column("ADSFields", "FIELD_ID"));
		selectQuery.addSelectColumn(new Column("ADSFields", "NAME"));

		DataObject adsFieldsDataObj = DBHandler.getPersistence().get(selectQuery);
		if (!adsFieldsDataObj.isEmpty()) {
			Iterator<Row> iterator = adsFieldsDataObj.getRows("ADSLogTypeVsFields");
			while (iterator.hasNext()) {
				Row row = iterator.next();
				Long mapId = (Long) row.get("MAP_ID");
				// A MAP_ID already in the user's DataObject is skipped, so repeated writes add no
				// duplicate rows.
				Row mapIdRow = dataObject.getRow("ADSLogTypeVsFieldVsUser", new Criteria(Column.getColumn("ADSLogTypeVsFieldVsUser", "MAP_ID"), mapId, QueryConstants.EQUAL));
				if(mapIdRow == null) {
					Row addRow = new Row("ADSLogTypeVsFieldVsUser");
					addRow.set("MAP_ID", mapId);
					addRow.set("PRIORITY", 1);
					addRow.set("USER_ID", userId);
					dataObject.addRow(addRow);
				}
			}
		}
	}

}
