/*
 * Holds one application's schedule settings joined with their schedule configuration, loaded from
 * persistence either by its own query or from a data object the caller supplies. Both constructors
 * funnel into init, which picks the settings row by app config id, follows it to the linked config
 * row and copies the columns into fields. When no settings row matches, only appConfigId is set
 * and every other field stays null. toJSON exposes the same fields as a JSON object.
 */
package com.calvodex.wsmfw.apf.scheduler.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.common.interfaces.ModelInterface;

import org.json.JSONObject;

public class SchedulerConfig implements ModelInterface
{
    private Long uniqueId;
    private Long appConfigId;
    private Long scheduleConfigId;
    private Boolean isScheduleEnabled;
    private Integer minutes;
    private Integer hours;
    private Long scheduleJobId;
    private Integer schedulerIntervalType;
    private Integer dayOfWeek;
    private Integer dayOfMonth;
    private Integer weekOfMonth;
    private Integer monthOfYear;
    /**
     * Queries APFScheduleSettings joined to APFScheduleConfig on SCHEDULE_CONFIG_ID, filtered by
     * this app config id, so the result holds the rows init reads.
     */
    public SchedulerConfig(Long appConfigId) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("APFScheduleSettings"));
        sq.addSelectColumn(Column.getColumn(null, "*"));

        sq.addJoin(new Join("APFScheduleSettings", "APFScheduleConfig", new String[]{"SCHEDULE_CONFIG_ID" }, new String[]{ "SCHEDULE_CONFIG_ID" }, 1));

        sq.setCriteria(new Criteria(Column.getColumn("APFScheduleSettings", "APP_CONFIG_ID"), appConfigId, 0));
        DataObject dataObject = CommonUtil.getPersistence().get(sq);
        init(appConfigId, dataObject);
    }
    /**
     * Reuses a data object that was already fetched; init filters it by appConfigId, so the object
     * may also hold rows for other app configs.
     */
    public SchedulerConfig(Long appConfigId, DataObject dataObject) throws Exception
    {
        init(appConfigId, dataObject);
    }
    public Long getUniqueId(){
        return uniqueId;
    }
    public Long getAppConfigId(){
        return appConfigId;
    }
    public Long getScheduleConfigId(){
        return scheduleConfigId;
    }
    /**
     * Returns a Boolean, which is null when no settings row was found.
     */
    public Boolean isScheduleEnabled(){
        return isScheduleEnabled;
    }
    public Long getScheduleJobId(){
        return scheduleJobId;
    }
    public Integer getSchedulerIntervalType(){
        return schedulerIntervalType;
    }
    public Integer getMinutes(){
        return minutes;
    }
    public Integer getHours(){
        return hours;
    }
    public Integer getDayOfWeek(){
        return dayOfWeek;
    }
    public Integer getDayOfMonth(){
        return dayOfMonth;
    }
    public Integer getWeekOfMonth(){
        return weekOfMonth;
    }
    public Integer getMonthOfYear(){
        return monthOfYear;
    }
    /**
     * The settings row is matched by criteria, and the config row is then looked up through the
     * settings row. The data object must therefore contain the config row linked to it, or the get
     * calls below fail with a NullPointerException.
     */
    private void init(Long appConfigId, DataObject dataObject) throws Exception
    {
        this.appConfigId = appConfigId;
        Criteria criteria = new Criteria(Column.getColumn("APFScheduleSettings", "APP_CONFIG_ID"), appConfigId, 0);
        Row schSettingsRow = dataObject.getRow("APFScheduleSettings", criteria);
        if(schSettingsRow != null) {
            this.uniqueId = (Long) schSettingsRow.get("UNIQUE_ID");
            this.scheduleConfigId = (Long) schSettingsRow.get("SCHEDULE_CONFIG_ID");
            Row schConfigRow = dataObject.getRow("APFScheduleConfig", schSettingsRow);
            this.isScheduleEnabled = (Boolean) schConfigRow.get("IS_SCHEDULE_ENABLED");
            this.hours = (Integer) schConfigRow.get("HOURS");
            this.minutes = (Integer) schConfigRow.get("MINUTES");
            this.scheduleJobId = (Long) schConfigRow.get("SCHEDULE_JOB_ID");
            this.schedulerIntervalType = (Integer) schConfigRow.get("SCHEDULER_INTERVAL_TYPE");
            this.dayOfWeek = (Integer) schConfigRow.get("DAY_OF_WEEK");
            this.dayOfMonth = (Integer) schConfigRow.get("DAY_OF_MONTH");
            this.weekOfMonth = (Integer) schConfigRow.get("WEEK_OF_MONTH");
            this.monthOfYear = (Integer) schConfigRow.get("MONTH_OF_YEAR");
        }
    }

    /**
     * Null fields are left out, because org.json's put removes the key for a null value; for
     * example, an unmatched id yields only appConfigId.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("uniqueId", this.uniqueId);
        json.put("appConfigId", this.appConfigId);
        json.put("scheduleConfigId", this.scheduleConfigId);
        json.put("scheduleJobId", this.scheduleJobId);
        json.put("isScheduleEnabled", this.isScheduleEnabled);
        json.put("hours", this.hours);
        json.put("minutes", this.minutes);
        json.put("schedulerIntervalType", this.schedulerIntervalType);
        json.put("dayOfWeek", this.dayOfWeek);
        json.put("dayOfMonth", this.dayOfMonth);
        json.put("weekOfMonth", this.weekOfMonth);
        json.put("monthOfYear", this.monthOfYear);
        return json;
    }
}
