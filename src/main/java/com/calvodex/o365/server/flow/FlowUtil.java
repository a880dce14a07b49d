/*
 * Rebuilds automation flows from their tables and keeps the database side of their executions and
 * timers. getFlowById reads a flow with its nodes, node properties and connections. It creates
 * each timer node directly and every other node by reflection, taking the class from a custom
 * column or from a type-to-class table cached on first use, then links the nodes along the
 * connections. getExecutionId adds an execution row. createTimer writes a one-shot schedule, its
 * task rows and an ADSFlowTimers row in a single add. getTimerSchedules and getTimerBySchedule
 * read those timer rows back by execution or by schedule.
 */
package com.calvodex.o365.server.flow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;

import java.lang.reflect.Constructor;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Loads the automation flows, starts their executions and keeps the schedules of their timers.
 */
public class FlowUtil {

    /**
     * Maps a node type to its class name. It is null until the first lookup, and nothing in this
     * class reloads or clears it afterwards.
     */
    private static HashMap<Integer, String> flowObjectClasses = null;

    /**
     * Synchronized so that concurrent first calls load the table only once. The map is filled in a
     * local variable and published only when complete, so no caller ever sees it half built.
     */
    private static synchronized String getFlowObjectClass(Integer type) throws DataAccessException {
        if (flowObjectClasses == null) {
            HashMap<Integer, String> classes = new HashMap<>();
            Iterator<Row> rows = CommonUtil.getPersistenceLite().get(FlowConstants.FLOW_OBJECT_TYPES_TABLE, (Criteria) null).getRows(FlowConstants.FLOW_OBJECT_TYPES_TABLE);
            while (rows.hasNext()) {
                Row row = rows.next();
                classes.put((Integer) row.get(FlowConstants.FLOW_OBJECT_TYPE), (String) row.get(FlowConstants.FLOW_OBJECT_CLASS));
            }
            flowObjectClasses = classes;
        }
        return flowObjectClasses.get(type);
    }

    /** The flow with its nodes (in FLOW_OBJECT_ID order) and connections; null when not found. */
    public static Flow getFlowById(Long flowId) throws Exception {
        List<String> tables = new ArrayList<String>();
        tables.add(FlowConstants.FLOW_TABLE);
        tables.add(FlowConstants.FLOW_OBJECTS_TABLE);
        tables.add(FlowConstants.FLOW_CONNECTIONS_TABLE);
        tables.add(FlowConstants.FLOW_OBJECT_DATA_TABLE);
        List<String> optionals = new ArrayList<String>();
        optionals.add(FlowConstants.FLOW_CONNECTIONS_TABLE);
        optionals.add(FlowConstants.FLOW_OBJECT_DATA_TABLE);
        // Connections and node data are optional tables, so a flow whose nodes have no properties
        // or links still loads. An empty result means no flow has this id.
        DataObject dObj = CommonUtil.getPersistenceLite().get(tables, optionals, new Criteria(Column.getColumn(FlowConstants.FLOW_TABLE, FlowConstants.FLOW_ID), flowId, QueryConstants.EQUAL));
        if (dObj.isEmpty()) {
            return null;
        }
        // Sorting ascending by FLOW_OBJECT_ID fixes the order in which nodes are added. If several
        // nodes get order 0, the last one added becomes the start node.
        dObj.sortRows(FlowConstants.FLOW_OBJECTS_TABLE, new SortColumn[]{new SortColumn(Column.getColumn(FlowConstants.FLOW_OBJECTS_TABLE, FlowConstants.FLOW_OBJECT_ID), true)});
        Row flowRow = dObj.getFirstRow(FlowConstants.FLOW_TABLE);
        Flow flow = new Flow((Long) flowRow.get(FlowConstants.FLOW_ID), (String) flowRow.get(FlowConstants.FLOW_NAME));
        Iterator<Row> objects = dObj.getRows(FlowConstants.FLOW_OBJECTS_TABLE);
        while (objects.hasNext()) {
            Row objectRow = objects.next();
            Long uniqueId = (Long) objectRow.get(FlowConstants.UNIQUE_FLOW_OBJECT_ID);
            String objectName = (String) objectRow.get(FlowConstants.FLOW_OBJECT_NAME);
            Integer type = (Integer) objectRow.get(FlowConstants.FLOW_OBJECT_TYPE);
            JSONObject data = new JSONObject();
            // Selects only this node's property rows. Each property name becomes a JSON key, and a
            // repeated name keeps the value of the later row.
            Iterator<Row> dataRows = dObj.getRows(FlowConstants.FLOW_OBJECT_DATA_TABLE, new Criteria(Column.getColumn(FlowConstants.FLOW_OBJECT_DATA_TABLE, FlowConstants.UNIQUE_FLOW_OBJECT_ID), uniqueId, QueryConstants.EQUAL));
            while (dataRows.hasNext()) {
                Row dataRow = dataRows.next();
                data.put((String) dataRow.get(FlowConstants.PROPERTY_NAME), dataRow.get(FlowConstants.PROPERTY_VALUE));
            }
            FlowObject flowObject;
            // Timers bypass the class table. TIMER_VALUE is required, because getLong throws when
            // it is missing. FREQUENCY is optional and stays null when absent.
            if (type != null && type == FlowConstants.FLOW_TIMER) {
                FlowTimer timer = new FlowTimer(uniqueId, objectName);
                timer.setTimerValue(data.getLong(FlowConstants.TIMER_VALUE));
                timer.setTimerUnit(data.optString(FlowConstants.FREQUENCY, null));
                flowObject = timer;
            } else {
                // A custom class in the node row overrides the class registered for its type.
                // Either class needs a public constructor taking (Long, String).
                String className = objectRow.get(FlowConstants.FLOW_OBJECT_CUSTOM_CLASS) != null ? (String) objectRow.get(FlowConstants.FLOW_OBJECT_CUSTOM_CLASS) : getFlowObjectClass(type);
                Constructor constructor = Class.forName(className).getConstructor(Long.class, String.class);
                flowObject = (FlowObject) constructor.newInstance(uniqueId, objectName);
            }
            // FLOW_OBJECT_ID is narrowed to an int and becomes the node's order. Order 0 marks the
            // start node when the node is added to the flow.
            flowObject.setOrder(((Number) objectRow.get(FlowConstants.FLOW_OBJECT_ID)).intValue());
            // A node row with no type is stored as type 0.
            flowObject.setType(type != null ? type : 0);
            // The node gets its properties before it is indexed, so it is fully built once the
            // flow can reach it.
            flowObject.build(data);
            flow.addFlowObjectInMap(flowObject);
        }
        // Connections are bound only after every node is loaded, so both ends can be looked up by
        // unique id. The source node name goes to bindNode.
        Iterator<Row> connections = dObj.getRows(FlowConstants.FLOW_CONNECTIONS_TABLE);
        while (connections.hasNext()) {
            Row connection = connections.next();
            FlowObject source = flow.getFlowObject((Long) connection.get(FlowConstants.SOURCE_UNIQUE_FLOW_OBJECT_ID));
            FlowObject target = flow.getFlowObject((Long) connection.get(FlowConstants.TARGET_UNIQUE_FLOW_OBJECT_ID));
            source.bindNode(target, source, (String) connection.get(FlowConstants.SOURCE_NODE));
        }
        return flow;
    }

    /** Adds an execution row for the flow and returns its id. */
    public static Long getExecutionId(Flow flow) throws DataAccessException {
        // Records the flow and the current time as the start. The execution id is read from the
        // row only after the add, so the value returned is the one stored with the row.
        Row row = new Row(FlowConstants.FLOW_EXECUTION_DETAILS_TABLE);
        row.set(FlowConstants.FLOW_ID, flow.getFlowId());
        row.set(FlowConstants.START_TIME, new Timestamp(System.currentTimeMillis()));
        WritableDataObject dObj = new WritableDataObject();
        dObj.addRow(row);
        CommonUtil.getPersistenceLite().add(dObj);
        return (Long) row.get(FlowConstants.FLOW_EXECUTION_ID);
    }

    /**
     * Schedules the timer task once, after the timer's wait, and links the schedule to the
     * execution in ADSFlowTimers; returns the schedule id.
     */
    public static Long createTimer(Long executionId, Flow flow, FlowTimer timer) throws Exception {
        WritableDataObject dObj = new WritableDataObject();
        Row scheduleRow = new Row("Schedule");
        // The name joins the timer node id and the execution id, so each timer of each execution
        // gets its own schedule.
        scheduleRow.set("SCHEDULE_NAME", "Flow_Timer_" + timer.getId() + "_" + executionId);
        scheduleRow.set("DESCRIPTION", "Flow timer for execution id:" + executionId + " of flow id:" + flow.getFlowId());
        dObj.addRow(scheduleRow);

        CalendarRowConfig calRowConf = new CalendarRowConfig();
        Calendar c = Calendar.getInstance();
        // The run time is now plus the timer's wait. For example, a 90000 ms wait set at 10:00:00
        // runs at 10:01:30 the same day. Calendar.MONTH is zero-based and is passed on unchanged.
        c.setTimeInMillis(System.currentTimeMillis() + timer.getWaitInMillis());
        calRowConf.setStartDate(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
        calRowConf.setExecutionTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        // Schedule type NONE makes this a single run rather than a repeating one.
        calRowConf.setScheduleType(CalendarRowConfig.ScheduleType.NONE);
        Row calendar = calRowConf.toCalendarRow();
        // Every row takes its SCHEDULE_ID from the schedule row, so the one add at the end writes
        // the schedule, calendar, task and timer rows linked together.
        calendar.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
        dObj.addRow(calendar);

        Long taskId = SchedulerUtil.getTaskId(FlowConstants.FLOW_SCHEDULE_TASK);
        Row taskInputRow = new Row("Task_Input");
        taskInputRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
        taskInputRow.set("TASK_ID", taskId);
        dObj.addRow(taskInputRow);

        Row taskRow = new Row("Scheduled_Task");
        taskRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
        taskRow.set("AUDIT_FLAG", true);
        taskRow.set("TASK_ID", taskId);
        taskRow.set("TRANSACTION_TIME", -1);
        taskRow.set("SKIP_MISSED_SCHEDULE", true);
        dObj.addRow(taskRow);

        Row timerRow = new Row(FlowConstants.FLOW_TIMERS_TABLE);
        timerRow.set(FlowConstants.FLOW_EXECUTION_ID, executionId);
        timerRow.set(FlowConstants.UNIQUE_FLOW_OBJECT_ID, timer.getId());
        timerRow.set(FlowConstants.TIMER_TYPE, 1);
        timerRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
        timerRow.set(FlowConstants.WAIT_TIME_MILLIS, timer.getWaitInMillis());
        dObj.addRow(timerRow);
        // All five rows go in one add call. The schedule id is read back from the schedule row
        // only after that add.
        CommonUtil.getPersistenceLite().add(dObj);
        return (Long) scheduleRow.get("SCHEDULE_ID");
    }

    /** Timer node id to its schedule id, for the timers of an execution. */
    public static HashMap<Long, Long> getTimerSchedules(Long flowExecutionId) throws DataAccessException {
        HashMap<Long, Long> timerSchedules = new HashMap<>();
        // Returns an empty map when the execution has no timers. If two rows share a timer node
        // id, the later row's schedule id wins.
        DataObject dObj = CommonUtil.getPersistenceLite().get(FlowConstants.FLOW_TIMERS_TABLE, new Criteria(Column.getColumn(FlowConstants.FLOW_TIMERS_TABLE, FlowConstants.FLOW_EXECUTION_ID), flowExecutionId, QueryConstants.EQUAL));
        Iterator<Row> rows = dObj.getRows(FlowConstants.FLOW_TIMERS_TABLE);
        while (rows.hasNext()) {
            Row row = rows.next();
            timerSchedules.put((Long) row.get(FlowConstants.UNIQUE_FLOW_OBJECT_ID), (Long) row.get("SCHEDULE_ID"));
        }
        return timerSchedules;
    }

    /** The ADSFlowTimers row of a schedule as JSON (column name to value); null when none. */
    public static JSONObject getTimerBySchedule(Long scheduleId) throws DataAccessException {
        // When several timer rows share a schedule, only the first one is returned.
        DataObject dObj = CommonUtil.getPersistenceLite().get(FlowConstants.FLOW_TIMERS_TABLE, new Criteria(Column.getColumn(FlowConstants.FLOW_TIMERS_TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        if (dObj.isEmpty()) {
            return null;
        }
        Row row = dObj.getFirstRow(FlowConstants.FLOW_TIMERS_TABLE);
        JSONObject timer = new JSONObject();
        // Copies every column under its own name. Columns whose value is null are left out, since
        // org.json removes a key when it is put with a null value.
        for (Object column : row.getColumns()) {
            timer.put((String) column, row.get((String) column));
        }
        return timer;
    }
}
