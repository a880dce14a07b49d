/*
 * Keeps the enabled incident rules in memory and runs each incoming object against them, creating
 * an incident for every rule that matches and has reached its threshold. Rules are loaded in the
 * constructor and reloaded through refreshAllIncidentRules, which takes the write lock while
 * process takes the read lock, so a reload and an evaluation never overlap. The default incident
 * status is looked up once and reused for each created incident. Creation takes two steps: the
 * basic incident record is built from the rule, then, if it received an id, the matched object is
 * attached.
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
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncidentRuleHandler<T> implements Serializable {

    private static final Logger LOGGER = Logger.getLogger(IncidentRuleHandler.class.getName());

    private ArrayList<IncidentRule> rules = new ArrayList<IncidentRule>();
    private JSONObject defaultStatusData = new JSONObject();
    /**
     * Fair lock, so a waiting refresh is not starved by a steady stream of process calls.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);

    public IncidentRuleHandler() {
        try {
            // A load failure here leaves the handler with whatever rules were added before it,
            // possibly none, rather than failing construction.
            refreshAllIncidentRules();
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while populating incident rules : ", e);
        }
    }

    public ArrayList<IncidentRule> getRules() {
        // Returns the live list, not a copy, and takes no lock.
        return rules;
    }

    public void refreshAllIncidentRules() throws DataAccessException {
        rwLock.writeLock().lock();
        try {
            // Clearing and repopulating under the write lock keeps process from seeing a
            // half-built list.
            rules.clear();
            populateIncidentRules();
            fillDefaultStatusData();
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    private void fillDefaultStatusData() {
        // Queried only while still empty, so once found, the default status survives later
        // refreshes; if no default row exists, the query runs again on each refresh.
        if (defaultStatusData.length() == 0) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidentStatus"));
            selectQuery.addSelectColumn(Column.getColumn("ADSIncidentStatus", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ADSIncidentStatus",
                    "IS_DEFAULT"), true, 0));

            try {
                DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
                if (dataObject.containsTable("ADSIncidentStatus")) {
                    // If several statuses are flagged as default, only the first row's id is kept.
                    Long statusId = (Long) dataObject.getFirstValue("ADSIncidentStatus",
                            "STATUS_ID");
                    defaultStatusData.put("SERVER_VALUE", statusId);
                }
            } catch (DataAccessException e) {
                LOGGER.log(Level.INFO, "Exception while setting default status data : ", e);
            }
        }
    }

    /**
     * The returned array is always empty; the work is done by side effects. A failing rule is
     * logged, and the rules after it still run for this object.
     */
    public JSONArray process(T objectToBeMatchedWithCriteria) {
        JSONArray resultJsonArray = new JSONArray();
        rwLock.readLock().lock();
        try {
            for (IncidentRule incidentRule : rules) {
                try {
                    // hasReachedThreshold is asked only after check passes, so threshold logic
                    // sees only matching objects.
                    if (incidentRule.check(objectToBeMatchedWithCriteria)) {
                        if (incidentRule.hasReachedThreshold(objectToBeMatchedWithCriteria)) {
                            createIncident(incidentRule, objectToBeMatchedWithCriteria);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            rwLock.readLock().unlock();
        }

        return resultJsonArray;
    }

    private void createIncident(IncidentRule incidentRule, T objectToBeMatchedWithCriteria) {
        try {
            JSONObject createJson = new JSONObject();
            // A random UUID plus the current time keeps names distinct when one rule fires
            // repeatedly; a rule named Disk, for example, gives Disk_ followed by the UUID and the
            // timestamp in brackets.
            createJson.put("INCIDENT_NAME", incidentRule.getIncidentRuleName() + "_"
                    + UUID.randomUUID() + " (" + new Timestamp(System.currentTimeMillis()) + ")");
            JSONObject severityData = new JSONObject();
            severityData.put("SERVER_VALUE", incidentRule.getIncidentSeverityId());
            createJson.put("SEVERITY", severityData);
            // Without a default status, the incident is sent with no STATUS entry.
            if (defaultStatusData != null && defaultStatusData.length() > 0) {
                createJson.put("STATUS", defaultStatusData);
            }
            // A rule whose constructor failed before its bundle was set throws here; the catch
            // below logs it and no incident is made.
            createJson.put("INCIDENT_DESCRIPTION", incidentRule.getResourceBundle().getString("ads.incident.created_incident_rule_description")
                    + incidentRule.getIncidentRuleName());
            // Ids of zero or below, including the default -1, send the incident out unassigned.
            if (incidentRule.getAssignToUserId() > 0) {
                JSONObject assigneeData = new JSONObject();
                assigneeData.put("SERVER_VALUE", incidentRule.getAssignToUserId());
                assigneeData.put("CLIENT_VALUE", incidentRule.getAssignToUserName());
                createJson.put("ASSIGNEE", assigneeData);
            }

            createJson = IncidentBasicDataUpdater.createIncident(incidentRule.getRuleCreatedByUserId(), createJson, false,
                    incidentRule.getRuleLocale(), true);

            // The matched object is attached only when the basic creation returned an id, and the
            // attachment reuses its CREATED_TIME.
            if (createJson.has("INCIDENT_ID")) {
                Long incidentId = createJson.getLong("INCIDENT_ID");
                IncidentTabDataUpdater.createIncidentFromRule(incidentId, incidentRule.getRuleCreatedByUserId(),
                        createJson.getLong("CREATED_TIME"), objectToBeMatchedWithCriteria, incidentRule.getRuleLocale());
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while creating incident from rule : ", ex);
        }
    }

    private void populateIncidentRules() throws DataAccessException {
        DataObject dataObject = getIncidentRulesWithCriteriaDO();
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator<Row> incidentRulesIterator = dataObject.getRows("ADSIncidentRules");
            while (incidentRulesIterator.hasNext()) {
                Row incidentRulesRow = incidentRulesIterator.next();
                // The whole data object is passed along so each rule can read its own criteria and
                // assignee rows from it.
                IncidentRule incidentRule = IncidentAdapterFactory.getIncidentRuleAdapter()
                        .getIncidentRuleInstance(incidentRulesRow, dataObject);
                rules.add(incidentRule);
            }
        }
    }

    private DataObject getIncidentRulesWithCriteriaDO() throws DataAccessException {
        Criteria enableCriteria = new Criteria(Column.getColumn("ADSIncidentRules", "IS_ENABLED"), true, 0);
        SelectQuery selectQuery = IncidentDBUtil.getIncidentRuleSelectQuery(null, enableCriteria);
        // The adapter may change the query before it runs, so the fetched tables depend on it.
        IncidentAdapterFactory.getIncidentRuleAdapter().modifyRuleSelectQuery(selectQuery);
        return DBHandler.getPersistenceObject().get(selectQuery);
    }
}
