/*
 * Prepares data collection for an automation's app data source. getDataReader finds the task name
 * and the enabled app data source linked to the automation. It picks a time window that starts at
 * the stored last-collected time, or at the automation's creation time on the first run, and asks
 * ApplicationHandler to collect data for that window. The returned bucket ids are wrapped in a
 * TPDataBaseReader, and the window's end is then written back so that consecutive runs cover
 * adjoining windows.
 */
package com.calvodex.o365.server.datasource.tpintegration;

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
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.applications.ApplicationHandler;
import com.calvodex.o365.server.datasource.DataSourceConfigImpl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class TPDataBaseConfigImpl extends DataSourceConfigImpl {

    /**
     * Holds the reader from the most recent getDataReader call; each call replaces it.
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
        // Only the first task id in the TASKS list is used; an empty list makes get(0) throw.
        ArrayList<Long> taskIds = (ArrayList <Long>) jObj.get("TASKS");
        Long taskId = taskIds.get(0);
        Row taskRow = CommonUtil.getPersistenceLite().get("O365MgmtTasks", new Criteria(Column.getColumn("O365MgmtTasks", "TASK_ID"), taskId, QueryConstants.EQUAL)).getFirstRow("O365MgmtTasks");
        String taskName=(String)taskRow.get("TASK_NAME");
        Long automationId=jObj.getLong("AUTOMATION_ID");
        JSONArray buckets;
        String value=null;
        Long startTime;
        Long appConfigId=null;

        Row row=null;
        DataObject dataObject=TPDataBaseConfigImpl.getApplicationDataConfig(automationId);
        // The query only returns rows whose app config is enabled, so a disabled or unlinked app
        // ends in the status key below.
        if(!dataObject.isEmpty()) {
            row = dataObject.getFirstRow("O365AppDataSource");
            // The stored value is turned into a String here and parsed back with Long.parseLong
            // below, so it has to be a whole number of epoch milliseconds.
            value = row.get("LAST_COLLECTED_TIME")!=null?String.valueOf(row.get("LAST_COLLECTED_TIME")):null;
            appConfigId = (Long) row.get("APP_CONFIG_ID");
        }
        else{
            throw new Exception("o365.automation.status.application_not_available");
        }

        // With no previous run, the window starts at the automation's CREATED_ON timestamp.
        if(value==null)
        {
            Row automationRow = CommonUtil.getPersistenceLite().get("O365Automations", new Criteria(Column.getColumn("O365Automations", "AUTOMATION_ID"), automationId, QueryConstants.EQUAL)).getFirstRow("O365Automations");
            startTime= ((Timestamp)automationRow.get("CREATED_ON")).getTime();
        }
        else{
            startTime=Long.parseLong(value);
        }
        Long endTime=System.currentTimeMillis();
        // Collect only up to five minutes before now; shorter intervals are rejected
        if(endTime-startTime>300000){
            // Example: if the last run ended 20 minutes ago, this window covers 15 minutes and
            // stops 5 minutes before now; a gap of exactly 300000 ms still throws.
            endTime = endTime - 300000;
        }
        else{
            throw new Exception("o365.automation.status.less_than_minimum_interval_time");
        }
        logger.log(Level.INFO,"START TIME : "+startTime);
        logger.log(Level.INFO,"END_TIME : "+endTime);
        buckets = ApplicationHandler.collectData(appConfigId, taskName,  startTime, endTime);

        // The reader reads every bucket in its constructor, so an error response throws here,
        // before the last collected time is advanced, and the next call starts from the same time
        // again.
        reader = new TPDataBaseReader(buckets,taskName,appConfigId);

        updateLastCollectedTime(endTime,dataObject,row);
        return reader;
    }

    /**
     * Joins the app data source to its automation mapping and to its app config, and keeps only
     * rows for the given automation whose app has IS_ENABLED true. The result is empty when no
     * such data source exists, and getDataReader treats that as an unavailable application.
     */
    public static DataObject getApplicationDataConfig(Long automationId) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365AppDataSource"));
        sq.addJoin(new Join("O365AppDataSource", "O365AutomationVsDatasource", new String[]{"DATA_SOURCE_CONFIG_ID"}, new String[]{"DATA_SOURCE_CONFIG_ID"}, 1));
        sq.addJoin(new Join("O365AppDataSource", "APFAppConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 2));
        sq.addSelectColumn(Column.getColumn("O365AppDataSource", "*"));
        sq.addSelectColumn(Column.getColumn("APFAppConfig", "IS_ENABLED"));
        sq.setCriteria(new Criteria(Column.getColumn("O365AutomationVsDatasource","AUTOMATION_ID"), automationId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("APFAppConfig","IS_ENABLED"), true, QueryConstants.EQUAL)));
        return CommonUtil.getPersistenceLite().get(sq);
    }
    /**
     * Saves endTime as LAST_COLLECTED_TIME so that the next getDataReader starts where this window
     * ended; a null row returns without writing anything.
     */
    private void updateLastCollectedTime(Long endTime,DataObject dataObject,Row row) throws DataAccessException {
        if (row == null) {
            return;
        }
        row.set("LAST_COLLECTED_TIME", endTime);
        dataObject.updateRow(row);
        CommonUtil.getPersistenceLite().update(dataObject);
    }
}
