/*
 * Keeps the enabled incident rules in memory, keyed by rule id, and turns objects that match them
 * into incidents. Loading runs under the write lock: the map is cleared and rebuilt from one
 * database query, with rule instances supplied by the adapter factory, and then the default
 * incident status is fetched. process walks the rules under the read lock. For each rule whose
 * check and threshold both pass, it calls createIncident, which builds the incident JSON, creates
 * the incident and attaches the matched object. readLock and readUnlock let callers hold the same
 * lock across their own reads of the map.
 */
package com.calvodex.ads.fw.common.incident.rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.incident.adapter.IncidentAdapterFactory;
import com.calvodex.ads.fw.common.incident.data.updater.IncidentBasicDataUpdater;
import com.calvodex.ads.fw.common.incident.data.updater.IncidentTabDataUpdater;
import com.calvodex.ads.fw.common.incident.util.IncidentDBUtil;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncidentRuleHandler<T> implements Serializable {

	private static final Logger LOGGER = Logger.getLogger(IncidentRuleHandler.class.getName());

	/**
	 * Written only while the write lock is held, but getRuleMapping hands out this live map
	 * without taking any lock.
	 */
	private Map<Long, IncidentRule> ruleMapping = new HashMap<>();
	/**
	 * Filled once and then shared by every created incident; while it is empty, incidents get no
	 * STATUS entry.
	 */
	private JSONObject defaultStatusData = new JSONObject();
	/**
	 * Fair mode grants the lock in arrival order, so a refresh waiting for the write lock is not
	 * starved by a steady stream of process calls.
	 */
	private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);

	public IncidentRuleHandler() {

		try{
			// A database failure here is only logged; the map keeps whatever rules were added
			// before the failure, and the default status is not fetched.
			refreshAllIncidentRules();
		} catch (DataAccessException exp) {
			LOGGER.log(Level.SEVERE, "Exception while populating incident rules : ", exp);
		}
	}

	public Map<Long, IncidentRule> getRuleMapping() {
		return ruleMapping;
	}

	/**
	 * The copy is taken without the lock; wrap the call in readLock/readUnlock to get a consistent
	 * view during a refresh.
	 */
	public ArrayList<IncidentRule> getRules() {
		return new ArrayList<>(ruleMapping.values());
	}

	public void refreshAllIncidentRules() throws DataAccessException {

		rwLock.writeLock().lock();
		try {

			// Clearing and refilling happen inside one write-locked section, so process never sees
			// a mix of old and new rules.
			ruleMapping.clear();
			populateIncidentRules();
			fillDefaultStatusData();

		} finally {
			rwLock.writeLock().unlock();
		}
	}

	private void fillDefaultStatusData() {
		// Queries only while nothing is stored, so once a default status is found, later refreshes
		// skip this query.
		if(defaultStatusData.length() == 0) {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidentStatus"));
			selectQuery.addSelectColumn(Column.getColumn("ADSIncidentStatus", "*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("ADSIncidentStatus", "IS_DEFAULT"), true, 0));
			try {
				DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
				if(dataObject.containsTable("ADSIncidentStatus")) {
					// If several statuses are flagged as default, only the first value returned is
					// used.
					Long statusId = (Long) dataObject.getFirstValue("ADSIncidentStatus", "STATUS_ID");
					defaultStatusData.put("SERVER_VALUE", statusId);
				}
			} catch (DataAccessException e) {
				LOGGER.log(Level.SEVERE, "Exception while setting default status data : ", e);
			}
		}
	}

	/**
	 * An exception from one rule is logged, and the rules after it still run for this object.
	 * The returned array is always empty.
	 */
	public JSONArray process(T objectToBeMatchedWithCriteria) {

		JSONArray resultJsonArray = new JSONArray();

		rwLock.readLock().lock();
		try {

			for (IncidentRule incidentRule : ruleMapping.values()) {
				try {
					if (incidentRule.check(objectToBeMatchedWithCriteria)) {
						// The threshold is tested only for rules whose criteria matched, and the
						// incident is created while the read lock is still held.
						if (incidentRule.hasReachedThreshold(objectToBeMatchedWithCriteria)) {
							createIncident(incidentRule, objectToBeMatchedWithCriteria);
						}
					}
				} catch (Exception exp) {
					LOGGER.log(Level.SEVERE, "Exception occurred while processing...", exp);
				}
			}
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception occurred while processing...", exp);
		} finally {
			rwLock.readLock().unlock();
		}
		return resultJsonArray;
	}

	public void postProcess(T objectToBeMatchedWithCriteria) {

	}


	public void createIncident(IncidentRule incidentRule, T objectToBeMatchedWithCriteria) {

		try {
			JSONObject createJson = new JSONObject();
			// The random UUID keeps names unique even when one rule fires several times within the
			// same timestamp.
			createJson.put("INCIDENT_NAME", incidentRule.getIncidentRuleName() + "_" + UUID.randomUUID() + " (" + new Timestamp(System.currentTimeMillis()) + ")");

			JSONObject severityData = new JSONObject();
			severityData.put("SERVER_VALUE", incidentRule.getIncidentSeverityId());

			createJson.put("SEVERITY", severityData);

			if (defaultStatusData != null && defaultStatusData.length() > 0) {
				createJson.put("STATUS", defaultStatusData);
			}

			// If the rule's constructor failed before the bundle was set, this throws; the catch
			// below logs it, and no incident is created.
			createJson.put("INCIDENT_DESCRIPTION", incidentRule.getResourceBundle().getString("ads.incident.created_incident_rule_description") + incidentRule.getIncidentRuleName());

			// The default assignee id of -1 fails this test, so the ASSIGNEE block is added only
			// for a real user id.
			if (incidentRule.getAssignToUserId() > 0) {
				JSONObject assigneeData = new JSONObject();
				assigneeData.put("SERVER_VALUE", incidentRule.getAssignToUserId());
				assigneeData.put("CLIENT_VALUE", incidentRule.getAssignToUserName());

				createJson.put("ASSIGNEE", assigneeData);
			}

			// Creating the incident
			createJson = IncidentBasicDataUpdater.createIncident(incidentRule.getRuleCreatedByUserId(), createJson, false, incidentRule.getRuleLocale(), true);

			// The matched object is attached only when the creation result carries an INCIDENT_ID;
			// CREATED_TIME is read from the same result.
			if (createJson.has("INCIDENT_ID")) {
				Long incidentId = createJson.getLong("INCIDENT_ID");

				// Hand the matched object over to the created incident
				IncidentTabDataUpdater.createIncidentFromRule(incidentId, incidentRule.getRuleCreatedByUserId(), createJson.getLong("CREATED_TIME"), objectToBeMatchedWithCriteria, incidentRule.getRuleLocale());
			}
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while creating incident from rule : ", ex);
		}
	}

	private void populateIncidentRules() throws DataAccessException {
		DataObject dataObject = getIncidentRulesWithCriteriaDO();
		if (dataObject != null && !dataObject.isEmpty()) {
			Iterator<Row> incidentRulesIterator = dataObject.getRows("ADSIncidentRules");
			while (incidentRulesIterator.hasNext()) {
				Row incidentRulesRow = incidentRulesIterator.next();

				IncidentRule incidentRule = IncidentAdapterFactory.getIncidentRuleAdapter().getIncidentRuleInstance(incidentRulesRow, dataObject);
				// A later rule with the same id replaces the earlier one; a rule whose constructor
				// failed before the id was set goes in under a null key, which HashMap allows.
				ruleMapping.put(incidentRule.getIncidentRuleId(), incidentRule);
			}
		}
	}

	private DataObject getIncidentRulesWithCriteriaDO() throws DataAccessException {

		// Only enabled rules are loaded; the adapter may change the query before it runs.
		Criteria enableCriteria = new Criteria(Column.getColumn("ADSIncidentRules", "IS_ENABLED"), Boolean.valueOf(true), 0);
		SelectQuery selectQuery = IncidentDBUtil.getIncidentRuleSelectQuery(null, enableCriteria);
		IncidentAdapterFactory.getIncidentRuleAdapter().modifyRuleSelectQuery(selectQuery);
		return DBHandler.getPersistenceObject().get(selectQuery);
	}

	/**
	 * Must be paired with readUnlock on the same thread; unlocking a read lock the thread does not
	 * hold throws IllegalMonitorStateException.
	 */
	public void readLock() {
		rwLock.readLock().lock();
	}

	public void readUnlock() {
		rwLock.readLock().unlock();
	}
}
