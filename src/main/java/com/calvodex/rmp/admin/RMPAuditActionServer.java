package com.calvodex.rmp.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class RMPAuditActionServer
{
    /**
     * Technician activity entries (RMPHDTActivityDetails) matching the filter, newest first.
     * Filter keys: SELECTED_TECHNICIANS, LOCAL_TECH_NAME, MODULE_IDS, ACTION_CATEGORYIDS,
     * OBJECT_NAME and the PARENT_/CHILD_ START_TIME and END_TIME ("" = not set; the child range
     * narrows the parent range).
     */
    public static JSONArray getHDTActivityReportsData(JSONObject filter)
    {
        JSONArray reportsData = new JSONArray();
        String table = RMPAuditHandler.TECHNICIAN_ACTIVITY;
        Connection connection = null;
        DataSet dataSet = null;
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable(table));
            query.addSelectColumn(Column.getColumn(table, "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn(table, "ACTIVITY_TIME"));
            query.addSelectColumn(Column.getColumn(table, "STATUS"));
            query.addSelectColumn(Column.getColumn(table, "ACTIVITY_OBJECT"));
            query.addSelectColumn(Column.getColumn(table, "TECHNICIAN_NAME"));
            query.addSelectColumn(Column.getColumn("RMPHDTActivityTypes", "ACTIVITY_NAME"));
            query.addJoin(new Join(table, "RMPHDTActivityTypes", new String[]{"ACTIVITY_TYPE_ID"}, new String[]{"ACTIVITY_TYPE_ID"}, 1));

            // Each filter that is absent adds no condition, so an empty filter lists every entry.
            Criteria criteria = null;
            criteria = and(criteria, inCriteria(table, "MODULE_ID", filter.optJSONArray("MODULE_IDS")));
            criteria = and(criteria, inCriteria(table, "CATEGORY_ID", filter.optJSONArray("ACTION_CATEGORYIDS")));
            // The selected technicians and LOCAL_TECH_NAME form one list, and an entry matches if
            // its technician is any of them.
            ArrayList<String> technicians = new ArrayList<>();
            JSONArray selectedTechnicians = filter.optJSONArray("SELECTED_TECHNICIANS");
            for (int i = 0; selectedTechnicians != null && i < selectedTechnicians.length(); i++)
            {
                technicians.add(selectedTechnicians.getString(i));
            }
            // optString answers "" for a missing key, so absent and empty both mean not set.
            if (!filter.optString("LOCAL_TECH_NAME").isEmpty())
            {
                technicians.add(filter.getString("LOCAL_TECH_NAME"));
            }
            if (!technicians.isEmpty())
            {
                criteria = and(criteria, new Criteria(Column.getColumn(table, "TECHNICIAN_NAME"), technicians.toArray(new String[0]), 8, false));
            }
            if (!filter.optString("OBJECT_NAME").isEmpty())
            {
                criteria = and(criteria, new Criteria(Column.getColumn(table, "ACTIVITY_OBJECT"), filter.getString("OBJECT_NAME"), 0, false));
            }
            // All four time bounds are ANDed, so the child range can only narrow the parent range,
            // never widen it.
            criteria = and(criteria, timeCriteria(table, filter.optString("PARENT_START_TIME"), 5));
            criteria = and(criteria, timeCriteria(table, filter.optString("PARENT_END_TIME"), 7));
            criteria = and(criteria, timeCriteria(table, filter.optString("CHILD_START_TIME"), 5));
            criteria = and(criteria, timeCriteria(table, filter.optString("CHILD_END_TIME"), 7));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            // Newest entries first.
            query.addSortColumn(new SortColumn(table, "ACTIVITY_TIME", false));

            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            while (dataSet.next())
            {
                JSONObject entry = new JSONObject();
                entry.put("UNIQUE_ID", dataSet.getValue("UNIQUE_ID"));
                // String.valueOf turns a null value into the text "null", not an empty string.
                entry.put("STATUS", String.valueOf(dataSet.getAsString("STATUS")));
                entry.put("ACTIVITY_OBJECT", String.valueOf(dataSet.getAsString("ACTIVITY_OBJECT")));
                entry.put("ACTIVITY_NAME", String.valueOf(dataSet.getAsString("ACTIVITY_NAME")));
                entry.put("TECHNICIAN_NAME", String.valueOf(dataSet.getAsString("TECHNICIAN_NAME")));
                Timestamp activityTime = dataSet.getAsTimestamp("ACTIVITY_TIME");
                // An entry without a time gets an empty AUDIT_TIME.
                entry.put("AUDIT_TIME", activityTime != null ? DateTimeUtil.formatDate(activityTime) : "");
                reportsData.put(entry);
            }
        }
        catch (Exception e)
        {
            // Entries read before a failure are still returned, so the list may be partial.
            LogWriter.general.severe("RMPAuditActionServer.getHDTActivityReportsData : " + LogWriter.getStackTrace(e));
        }
        finally
        {
            // Runs whether or not the query failed, so the connection is never left open.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return reportsData;
    }

    /**
     * A null on either side means no condition, which lets absent filters be chained without
     * checks.
     */
    private static Criteria and(Criteria criteria, Criteria next)
    {
        if (next == null)
        {
            return criteria;
        }
        return criteria == null ? next : criteria.and(next);
    }

    private static Criteria inCriteria(String table, String column, JSONArray values)
    {
        // A missing or empty list adds no filter. A value that is not a number makes getLong
        // throw, and the report then comes back empty.
        if (values == null || values.length() == 0)
        {
            return null;
        }
        Long[] ids = new Long[values.length()];
        for (int i = 0; i < values.length(); i++)
        {
            ids[i] = values.getLong(i);
        }
        return new Criteria(Column.getColumn(table, column), ids, 8);
    }

    private static Criteria timeCriteria(String table, String time, int comparator)
    {
        // An empty or unparseable time adds no bound instead of failing the report.
        if (time == null || time.isEmpty())
        {
            return null;
        }
        Date date = DateUtil.getClientDate(time);
        if (date == null)
        {
            return null;
        }
        return new Criteria(Column.getColumn(table, "ACTIVITY_TIME"), new Timestamp(date.getTime()), comparator);
    }
}
