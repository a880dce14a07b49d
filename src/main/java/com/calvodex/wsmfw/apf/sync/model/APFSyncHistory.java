/*
 * Holds one entry of the APFSyncHistory table: its id, the application configuration it belongs
 * to, start and end times, a status code and remarks. It can be built from a Row, loaded by id, or
 * filled directly. The first two paths run init, which also loads a full APFAppConfig for the
 * row's APP_CONFIG_ID.
 */
package com.calvodex.wsmfw.apf.sync.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.integration.bean.APFAppConfig;

import java.util.logging.Level;
import java.util.logging.Logger;

public class APFSyncHistory {
    private static Logger logger = Logger.getLogger("ADSLogger");

    private Long syncHistoryId;
    private APFAppConfig appConfig;
    private Long startTime;
    private Long endTime;
    private Integer status;
    private String remarks;

    /**
     * Declares Exception because init constructs an APFAppConfig, which can throw. Unlike the id
     * constructor, failures here are neither logged nor wrapped.
     */
    public APFSyncHistory(Row syncHistoryRow) throws Exception {
    	init(syncHistoryRow);
    }
    
    /**
     * Selects the row whose SYNC_HISTORY_ID equals the given id and initialises from the first
     * row. Any failure is logged at SEVERE and rethrown, with the id in the message.
     */
    public APFSyncHistory(Long syncHistoryId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("APFSyncHistory"));
        sq.addSelectColumn(new Column(null, "*"));
        // 0 is the equality comparator
        sq.setCriteria(new Criteria(new Column("APFSyncHistory", "SYNC_HISTORY_ID"), syncHistoryId, 0));

        try {
            DataObject dataObject = (DataObject) CommonUtil.getPersistence().get(sq);
            Row syncHistoryRow = dataObject.getFirstRow("APFSyncHistory");
            init(syncHistoryRow);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while loading APFSyncHistoryModel for syncHistoryId - "+syncHistoryId,e);
            throw new Exception("Exception while loading APFSyncHistoryModel for syncHistoryId - "+syncHistoryId,e);
        }
    }

    public APFSyncHistory(Long syncHistoryId, APFAppConfig appConfig, Long startTime, Long endTime, Integer status, String remarks){
        this.syncHistoryId = syncHistoryId;
        this.appConfig = appConfig;
        this.startTime = startTime;
        this.endTime = endTime;
        this.status = status;
        this.remarks = remarks;
    }

    public Long getSyncHistoryId() {
        return syncHistoryId;
    }

    public APFAppConfig getAppConfig() {
        return appConfig;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public Integer getStatus() {
        return status;
    }

    public String getRemarks() {
        return remarks;
    }

    private void init(Row syncHistoryRow) throws Exception {
        syncHistoryId=(Long) syncHistoryRow.get("SYNC_HISTORY_ID");
        Long appConfigId=(Long) syncHistoryRow.get("APP_CONFIG_ID");
        // A null APP_CONFIG_ID is passed on as is, so whatever APFAppConfig does with it decides
        // whether this history object can be built.
        appConfig = new APFAppConfig(appConfigId);
        startTime=(Long) syncHistoryRow.get("START_TIME");
        endTime=(Long) syncHistoryRow.get("END_TIME");
        // STATUS is kept as the raw Integer code; DirectorySyncSummary turns it into a running
        // flag and a message through APFSyncClientUtil.
        status=(Integer) syncHistoryRow.get("STATUS");
        remarks=(String) syncHistoryRow.get("REMARKS");
    }
}
