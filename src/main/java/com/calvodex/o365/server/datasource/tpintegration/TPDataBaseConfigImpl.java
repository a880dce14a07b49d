/*
 * Builds the reader for an automation run that pulls ticket data from an external application over
 * a time window. getDataReader takes the first task's name, finds the enabled application data
 * source linked to the automation through getApplicationDataConfig, and starts the window at the
 * stored last-collected time or, on a first run, at the automation's creation time. When more than
 * five minutes have passed, it collects data up to five minutes before now and wraps it in a
 * TPDataBaseReader limited to the permitted headers. It then saves the window end as the new
 * last-collected time; otherwise it throws an exception whose message is a status key.
 */
package com.calvodex.o365.server.datasource.tpintegration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.applications.util.ApplicationUtil;
import com.calvodex.o365.server.datasource.DataSourceConfigImpl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class TPDataBaseConfigImpl extends DataSourceConfigImpl {

    /**
     * Set by getDataReader and returned from it; stays null until a run passes the five-minute
     * check.
     */
    TPDataBaseReader reader;

    public TPDataBaseConfigImpl() {
    }

    public TPDataBaseConfigImpl(ADSResourceBundle rb) {
        super(rb);
    }

    TPDataBaseConfigImpl(Long configId) {
        super(configId);
    }

    @Override
    public TPDataBaseReader getDataReader(JSONObject jObj) throws Exception {

        // Only the first id in TASKS is used; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        ArrayList<Long> taskIds = (ArrayList) jObj.get("TASKS");
        Long taskId = taskIds.get(0);
        DataObject dO = CommonUtil.getPersistenceLite().get("O365MgmtTasks", new Criteria(Column.getColumn("O365MgmtTasks", "TASK_ID"), taskId, 0));
        Row dORow = dO.getFirstRow("O365MgmtTasks");
        String taskName =( String ) dORow.get("TASK_NAME");
        
        Long automationId = jObj.getLong("AUTOMATION_ID");
        Long appConfigId = null;
        String value = null;
        Row row = null;
        DataObject dataObject = TPDataBaseConfigImpl.getApplicationDataConfig(automationId);

        // An empty result means no enabled data source is linked to this automation, which ends in
        // the application_not_available exception below.
        if (!dataObject.isEmpty()) {
            row = dataObject.getFirstRow("O365AppDataSource");
            // LAST_COLLECTED_TIME holds epoch milliseconds and is read as a string so it can be
            // parsed below.
            value = row.get("LAST_COLLECTED_TIME") != null ? String.valueOf(row.get("LAST_COLLECTED_TIME")) : null;  // No I18N
            appConfigId = (Long) row.get("APP_CONFIG_ID");

            Long startTime, endTime;
            // With no previous collection, the window starts at the automation's creation time.
            if (value == null) {
                Row automationRow = CommonUtil.getPersistenceLite().get("O365Automations", new Criteria(Column.getColumn("O365Automations", "AUTOMATION_ID"), automationId, 0)).getFirstRow("O365Automations");
                startTime = ((Timestamp) automationRow.get("CREATED_ON")).getTime();
            } else {
                startTime = Long.parseLong(value);
            }

            endTime = System.currentTimeMillis();
            // Example: start 1,000,000 and now 1,400,000 give a difference of 400,000, above
            // 300,000, so the window ends at 1,100,000, and the next run starts there.
            long timeDiff = endTime - startTime;

            // Collect only when more than five minutes have passed, and stop five minutes short of now
            if (timeDiff > 300000L) {

                endTime = endTime - 300000L;
                logger.log(Level.INFO, "START TIME : " + startTime); // No I18N
                logger.log(Level.INFO, "END_TIME : " + endTime); // No I18N
                JSONArray buckets = ApplicationUtil.getInstance(appConfigId).collectData(appConfigId, taskName, startTime, endTime);
                
                Set<String> mandatoryHeaders = new LinkedHashSet<>();
		// Headers are split on commas without trimming, so "A, B" yields "A" and " B"; the
		// LinkedHashSet keeps their order and drops duplicates.
		if (jObj.has("MANDATORY_HEADERS")) {
		    mandatoryHeaders.addAll(Arrays.asList((jObj.optString("MANDATORY_HEADERS", null)).split(",")));
		}
                
                Set<String> optionalSet = new LinkedHashSet<>();                
		if (jObj.has("OPTIONAL_HEADERS")) {
                    optionalSet.addAll(Arrays.asList((jObj.optString("OPTIONAL_HEADERS", null)).split(",")));
		}
                
                // Mandatory headers come first, then optional ones; if neither key is given the
                // set stays empty.
                Set<String> permittedHeaders = new LinkedHashSet<>();
		if (!mandatoryHeaders.isEmpty()) {
                    permittedHeaders.addAll(mandatoryHeaders);
		}
		permittedHeaders.addAll(optionalSet);
			                
                reader = new TPDataBaseReader(buckets, taskName, appConfigId, permittedHeaders);
                // The reader constructor processes every bucket at once, so if it throws, this
                // update is never reached and the stored time stays where it was.
                updateLastCollectedTime(endTime, dataObject, row);
            } else {
                throw new Exception("o365.automation.status.less_than_minimum_interval_time");                // No I18N
            }
        } else {
            throw new Exception("o365.automation.status.application_not_available");                          // No I18N
        }

        return reader;
    }
    
    
    /**
     * Returns the O365AppDataSource rows linked to the automation whose application config has
     * IS_ENABLED true; getDataReader uses only the first row.
     */
    public static DataObject getApplicationDataConfig(Long automationId) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365AppDataSource"));
        sq.addJoin(new Join("O365AppDataSource", "O365AutomationVsDatasource", new String[]{"DATA_SOURCE_CONFIG_ID"}, new String[]{"DATA_SOURCE_CONFIG_ID"}, 1));
        sq.addJoin(new Join("O365AppDataSource", "APFAppConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 2));
        sq.addSelectColumn(Column.getColumn("O365AppDataSource", "*"));
        sq.addSelectColumn(Column.getColumn("APFAppConfig", "IS_ENABLED"));
        sq.setCriteria(new Criteria(Column.getColumn("O365AutomationVsDatasource", "AUTOMATION_ID"),automationId,0)
        .and(new Criteria(Column.getColumn("APFAppConfig","IS_ENABLED"),Boolean.TRUE, 0)));
        DataObject dataObject1 = CommonUtil.getPersistenceLite().get(sq);
        return dataObject1;
    }
    
    
    /**
     * Stores endTime, the window end, which is five minutes before the run; a null row makes this
     * a no-op.
     */
    private void updateLastCollectedTime(Long endTime, DataObject dataObject, Row row) throws DataAccessException {

        if (row == null) {
            return;
        }
        row.set("LAST_COLLECTED_TIME",endTime);
        dataObject.updateRow(row);
        CommonUtil.getPersistenceLite().update(dataObject);
    }
}
