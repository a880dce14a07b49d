/*
 * Loads, converts and stores workflow definitions kept in the ADSFlow tables, and records timers
 * and executions for running flows. Object-type metadata is read once into a static map that
 * getFlowById and getFlowDetails both use. getFlowDataObject fetches one flow's rows. getFlowById
 * turns those rows into a linked Flow graph, and getFlowDetails turns them into JSON in which
 * connections name objects by their position in the array. createFlow and updateFlow do the
 * reverse: they turn editor JSON into unsaved rows whose generated keys tie child rows to their
 * parents. createTimer, getExecutionId and deleteFlow each write their own rows straight through
 * the persistence layer.
 */
package com.calvodex.ads.fw.flow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.lang.reflect.Constructor;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlowUtil {
    /**
     * Cache from object type code to a map of that type's class name, type name, component, source
     * and target nodes, and style class. It stays null until initFlowObjects first fills it.
     */
    public static HashMap<Integer, HashMap> flowObjectTypeMap = null;

    /**
     * Reads every ADSFlowObjectTypes row and replaces the cache with a new map, one entry per type
     * code; a repeated type code overwrites the earlier entry. An empty table throws
     * NullPointerException with a resource key as its message, and the cache is left unchanged.
     */
    public static void initFlowObjects() throws DataAccessException {
        DataObject dObj = CommonUtil.getPersistenceLite().get("ADSFlowObjectTypes", (Criteria)null);
        if (!dObj.isEmpty()) {
            Iterator<Row> rows = dObj.getRows("ADSFlowObjectTypes");
            // The map is created only once rows are known to exist, so a failed first load leaves
            // the cache null and the next caller tries the load again.
            flowObjectTypeMap = new HashMap<Integer, HashMap>();
            while (rows.hasNext()) {
                Row o = rows.next();
                HashMap details = new HashMap();
                details.put("FLOW_OBJECT_CLASS",o.get("FLOW_OBJECT_CLASS"));
                details.put("FLOW_OBJECT_TYPE_NAME",o.get("FLOW_OBJECT_TYPE_NAME"));
                details.put("FLOW_OBJECT_COMPONENT",o.get("FLOW_OBJECT_COMPONENT"));
                details.put("SOURCE_NODES",o.get("SOURCE_NODES"));
                details.put("TARGET_NODES",o.get("TARGET_NODES"));
                details.put("FLOW_OBJECT_STYLE_CLASS",o.get("FLOW_OBJECT_STYLE_CLASS"));
                flowObjectTypeMap.put((Integer) o.get("FLOW_OBJECT_TYPE"), details);
            }
        } else {
            throw new NullPointerException("ads.flow.no_objects_found");
        }
    }

    /**
     * Loads the cache on the first call only; later changes to the type table are not seen unless
     * initFlowObjects runs again.
     */
    public static HashMap<Integer, HashMap> getFlowObjectTypeMap() throws DataAccessException {
        if (flowObjectTypeMap == null) {
            initFlowObjects();
        }
        return flowObjectTypeMap;
    }

    /**
     * A type code missing from the cache gives a null details map, so the chained get throws
     * NullPointerException.
     */
    public static String getFlowObjectClass(Integer type) throws DataAccessException {
        if (flowObjectTypeMap == null) {
            initFlowObjects();
        }
        return (String) flowObjectTypeMap.get(type).get("FLOW_OBJECT_CLASS");
    }

    /**
     * Builds a runtime Flow from the stored rows and returns null when the flow has no rows.
     * Objects are all created and registered before any connection is bound, because binding looks
     * up both ends in the flow's object map.
     */
    public static Flow getFlowById(Long flowId) throws Exception {
        DataObject dObj = getFlowDataObject(flowId);
        Flow flow = null;
        if (!dObj.isEmpty()) {
            // FLOW_OBJECT_ID holds the object's array position from createFlow, so sorting on it
            // restores the editor's order before objects are created and numbered.
            SortColumn sortColumn = new SortColumn(Column.getColumn("ADSFlowObjects", "FLOW_OBJECT_ID") , true);
            dObj.sortRows("ADSFlowObjects" , new SortColumn[]{sortColumn});
            Row r = dObj.getFirstRow("ADSFlowDetails");
            flow = new Flow((Long) r.get("FLOW_ID"), (String) r.get("FLOW_NAME"));
            Iterator<Row> objects = dObj.getRows("ADSFlowObjects");
            while (objects.hasNext()) {
                Row fO = objects.next();
                FlowObject flowObject = null;
                // Gathers this object's property rows into fData, one key per PROPERTY_NAME; a
                // repeated name keeps the last value read.
                Criteria tCrit = new Criteria(Column.getColumn("ADSFlowObjectData", "UNIQUE_FLOW_OBJECT_ID"), fO.get("UNIQUE_FLOW_OBJECT_ID"), QueryConstants.EQUAL);
                Iterator<Row> data = dObj.getRows("ADSFlowObjectData" , tCrit);
                JSONObject fData = new JSONObject();
                while (data.hasNext()) {
                    Row dataR = data.next();
                    fData.put((String) dataR.get("PROPERTY_NAME"), dataR.get("PROPERTY_VALUE"));
                }
                // Conditions and timers are constructed directly. Every other type is resolved
                // through the class name in the type cache.
                if (FlowObjectType.FLOW_CONDITION.getFlowObjectType() == (Integer) fO.get("FLOW_OBJECT_TYPE")) {
                    flowObject = new FlowCondition((Long)fO.get("UNIQUE_FLOW_OBJECT_ID") , (String) fO.get("FLOW_OBJECT_NAME"));
                } else if (FlowObjectType.FLOW_TIMER.getFlowObjectType() == (Integer) fO.get("FLOW_OBJECT_TYPE")) {
                    // TIMER_VALUE is required, since getLong throws JSONException when it is
                    // absent. FREQUENCY is optional and becomes null when missing.
                    Long timerValue = fData.getLong("TIMER_VALUE");
                    String unit = fData.optString("FREQUENCY" , null);
                    flowObject = new FlowTimer((Long)fO.get("UNIQUE_FLOW_OBJECT_ID") , (String) fO.get("FLOW_OBJECT_NAME"));
                    ((FlowTimer)flowObject).setTimerUnit(unit);
                    ((FlowTimer) flowObject).setTimerValue(timerValue);
                } else {
                    // The reflective path needs the named class to have a public (Long, String)
                    // constructor and to be a FlowObject. The new object then configures itself
                    // from fData through build. Lookup and instantiation errors propagate to the
                    // caller.
                    String cl = getFlowObjectClass((Integer) fO.get("FLOW_OBJECT_TYPE"));
                    Class objectClass = Class.forName(cl);
                    Constructor constructor = objectClass.getConstructor(Long.class , String.class);
                    flowObject = (FlowObject) constructor.newInstance(fO.get("UNIQUE_FLOW_OBJECT_ID"), fO.get("FLOW_OBJECT_NAME"));
                    flowObject.build(fData);
                }
                // Order is the zero-based position narrowed to int, for example 0, 1, 2 for a
                // three-object flow.
                flowObject.setOrder(((Long) fO.get("FLOW_OBJECT_ID")).intValue());
                flowObject.setType((Integer) fO.get("FLOW_OBJECT_TYPE"));
                flow.addFlowObjectInMap(flowObject);
            }
            // Each connection binds its source object to its target through the stored source
            // node; TARGET_NODE is not read here. Both unique ids must belong to objects
            // registered above.
            Iterator<Row> connections = dObj.getRows("ADSFlowObjectConnections");
            while (connections.hasNext()) {
                Row connection = connections.next();
                Long sourceId  = (Long) connection.get("SOURCE_UNIQUE_FLOW_OBJECT_ID");
                String sourceNode = (String) connection.get("SOURCE_NODE");
                FlowObject target = flow.getFlowObject((Long) connection.get("TARGET_UNIQUE_FLOW_OBJECT_ID"));
                flow.getFlowObject(sourceId).bindNode(target, sourceNode);
            }
        }
        return flow;
    }


    /**
     * Turns editor JSON into new rows appended to dO, or to a new WritableDataObject when dO is
     * null. Nothing is persisted here; the caller saves the returned object. FLOW, FLOW_OBJECTS,
     * CONNECTIONS and CREATED_BY are required, and so are each object's type, name and positions.
     */
    public static DataObject createFlow(JSONObject flowDetails, DataObject dO) throws JSONException, DataAccessException {
        if (dO == null) {
            dO = new WritableDataObject();
        }
        Row r = new Row("ADSFlowDetails");
        r.set("FLOW_NAME", flowDetails.optString("FLOW_NAME", null));
        r.set("DESCRIPTION", flowDetails.optString("DESCRIPTION"));
        r.set("FLOW_TYPE", flowDetails.optInt("FLOW_TYPE"));
        r.set("CREATED_BY", flowDetails.getLong("CREATED_BY"));
        // The creator is also recorded as the first modifier, and both timestamps share one
        // instant.
        r.set("MODIFIED_BY", flowDetails.getLong("CREATED_BY"));
        Timestamp t = new Timestamp(System.currentTimeMillis());
        r.set("CREATED_ON", t);
        r.set("MODIFIED_ON", t);
        r.set("EXTENDED_PROPERTIES", flowDetails.opt("EXTENDED_PROPERTIES"));
        dO.addRow(r);
        // FLOW_ID is a generated key, so before saving the row holds a UniqueValueHolder. Setting
        // that holder into the child rows below links them to this details row when the whole data
        // object is stored.
        UniqueValueHolder flowId = (UniqueValueHolder) r.get("FLOW_ID");

        JSONObject flow = flowDetails.getJSONObject("FLOW");
        JSONArray flowObjects = flow.getJSONArray("FLOW_OBJECTS");
        // Maps each array index to the generated UNIQUE_FLOW_OBJECT_ID, because connections in the
        // JSON refer to objects by index. For example, SOURCE_ID 0 and TARGET_ID 2 resolve to the
        // keys of the first and third objects.
        HashMap flowObjectIds = new HashMap();
        for (int i = 0;i < flowObjects.length(); i++) {
            JSONObject flowObject = flowObjects.getJSONObject(i);
            Row fo = new Row("ADSFlowObjects");
            // The array position is stored as FLOW_OBJECT_ID, which getFlowById and getFlowDetails
            // later sort on.
            fo.set("FLOW_OBJECT_ID", i);
            fo.set("FLOW_ID", flowId);
            fo.set("FLOW_OBJECT_TYPE", flowObject.getInt("FLOW_OBJECT_TYPE"));
            fo.set("FLOW_OBJECT_NAME", flowObject.get("FLOW_OBJECT_NAME"));
            fo.set("DESCRIPTION", flowObject.optString("DESCRIPTION"));
            fo.set("FLOW_OBJECT_CUSTOM_CLASS", flowObject.opt("FLOW_OBJECT_CUSTOM_CLASS"));
            fo.set("POSITION_X", flowObject.get("POSITION_X"));
            fo.set("POSITION_Y", flowObject.get("POSITION_Y"));
            fo.set("EXTENDED_PROPERTIES", flowObject.opt("EXTENDED_PROPERTIES"));
            dO.addRow(fo);
            flowObjectIds.put(i , fo.get("UNIQUE_FLOW_OBJECT_ID"));

            // Each OBJECT_DATA key becomes one ADSFlowObjectData row, with the value stored as the
            // JSON gives it. Objects without OBJECT_DATA get no property rows.
            if (flowObject.has("OBJECT_DATA")) {
                JSONObject fObjData = flowObject.getJSONObject("OBJECT_DATA");
                Iterator<String> it = fObjData.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    Row dRow = new Row("ADSFlowObjectData");
                    dRow.set("PROPERTY_NAME", key);
                    dRow.set("PROPERTY_VALUE", fObjData.get(key));
                    dRow.set("UNIQUE_FLOW_OBJECT_ID", fo.get("UNIQUE_FLOW_OBJECT_ID"));
                    dO.addRow(dRow);
                }
            }
        }

        JSONArray connections = flow.getJSONArray("CONNECTIONS");
        for (int i = 0; i < connections.length(); i++) {
            JSONObject connection = connections.getJSONObject(i);
            Row con = new Row("ADSFlowObjectConnections");
            con.set("FLOW_ID" , flowId);
            con.set("FLOW_CONNECTION_ID" , i);
            // An index with no matching object gives null from the map, so the column is set to
            // null.
            con.set("SOURCE_UNIQUE_FLOW_OBJECT_ID" , flowObjectIds.get(connection.getInt("SOURCE_ID")));
            con.set("TARGET_UNIQUE_FLOW_OBJECT_ID" , flowObjectIds.get(connection.getInt("TARGET_ID")));
            con.set("SOURCE_NODE" , connection.get("SOURCE_NODE"));
            con.set("TARGET_NODE" , connection.get("TARGET_NODE"));
            dO.addRow(con);
            // The new row is written back into the caller's JSON under CONNECTION_ROW, so the
            // caller can reach each connection's row after the call. This changes the input
            // object.
            connection.put("CONNECTION_ROW" , con);
        }
        return dO;
    }

    /**
     * Converts a stored flow into editor JSON, loading its rows when dObj is null. Names and
     * descriptions go through rb.getString, so the stored values are used as resource keys.
     * Connections are rewritten from unique ids to array positions.
     */
    public static JSONObject getFlowDetails(Long flowId , DataObject dObj ,ADSResourceBundle rb) throws DataAccessException, JSONException {
        JSONObject flow = new JSONObject();
        if (dObj == null) {
            dObj = getFlowDataObject(flowId);
        }
        Row r = dObj.getFirstRow("ADSFlowDetails");
        flow.put("FLOW_ID",flowId);
        flow.put("FLOW_NAME",rb.getString((String) r.get("FLOW_NAME")));
        flow.put("DESCRIPTION",rb.getString((String) r.get("DESCRIPTION")));
        flow.put("FLOW_TYPE", r.get("FLOW_TYPE"));
        flow.put("CREATED_BY", r.get("CREATED_BY"));
        flow.put("MODIFIED_BY", r.get("MODIFIED_BY"));
        flow.put("CREATED_ON", r.get("CREATED_ON"));
        flow.put("MODIFIED_ON", r.get("MODIFIED_ON"));
        flow.put("EXTENDED_PROPERTIES", r.get("EXTENDED_PROPERTIES"));
        SortColumn[] sortColm = new SortColumn[1];
        SortColumn sortColumn = new SortColumn(Column.getColumn("ADSFlowObjects" , "FLOW_OBJECT_ID") , true);
        sortColm[0]=sortColumn;
        // The objects are sorted before the index is assigned, so each position matches
        // FLOW_OBJECT_ID order and the SOURCE_ID and TARGET_ID values built below match the
        // FLOW_OBJECTS array.
        dObj.sortRows("ADSFlowObjects" ,sortColm );
        Iterator<Row> rowIterator = dObj.getRows("ADSFlowObjects");
        JSONArray flowObjects = new JSONArray();
        int index = 0;
        HashMap flowObjectIds = new HashMap();
        while (rowIterator.hasNext()) {
            Row f = rowIterator.next();
            JSONObject flowObject = new JSONObject();
            flowObject.put("FLOW_OBJECT_ID",f.get("FLOW_OBJECT_ID"));
            flowObject.put("UNIQUE_FLOW_OBJECT_ID",f.get("UNIQUE_FLOW_OBJECT_ID"));
            flowObject.put("FLOW_ID",flowId);
            flowObject.put("FLOW_OBJECT_TYPE",f.get("FLOW_OBJECT_TYPE"));
            flowObject.put("FLOW_OBJECT_NAME",rb.getString((String) f.get("FLOW_OBJECT_NAME")));
            // Type metadata comes from the cache, which loads on first use. A type code with no
            // cache entry makes type null, and the next line then throws.
            HashMap type = getFlowObjectTypeMap().get(f.get("FLOW_OBJECT_TYPE"));
            flowObject.put("FLOW_OBJECT_TYPE_NAME",type.get("FLOW_OBJECT_TYPE_NAME"));
            flowObject.put("FLOW_OBJECT_COMPONENT",type.get("FLOW_OBJECT_COMPONENT"));
            flowObject.put("SOURCE_NODES",type.get("SOURCE_NODES"));
            flowObject.put("TARGET_NODES",type.get("TARGET_NODES"));
            flowObject.put("FLOW_OBJECT_STYLE_CLASS",type.get("FLOW_OBJECT_STYLE_CLASS"));
            flowObject.put("DESCRIPTION",rb.getString((String) f.get("DESCRIPTION")));
            flowObject.put("FLOW_OBJECT_CUSTOM_CLASS", f.get("FLOW_OBJECT_CUSTOM_CLASS"));
            flowObject.put("POSITION_X", f.get("POSITION_X"));
            flowObject.put("POSITION_Y", f.get("POSITION_Y"));
            flowObject.put("EXTENDED_PROPERTIES", f.get("EXTENDED_PROPERTIES"));
            // Reverses createFlow's mapping by taking a unique id to its position. For example,
            // objects with unique ids 501 and 507 get positions 0 and 1, so a stored connection
            // from 507 to 501 is returned with SOURCE_ID 1 and TARGET_ID 0.
            flowObjectIds.put(flowObject.get("UNIQUE_FLOW_OBJECT_ID"), index);
            index++;
            Iterator<Row> objectData = dObj.getRows("ADSFlowObjectData", new Criteria(Column.getColumn("ADSFlowObjectData", "UNIQUE_FLOW_OBJECT_ID"), f.get("UNIQUE_FLOW_OBJECT_ID"), QueryConstants.EQUAL));
            JSONObject data = new JSONObject();
            while (objectData.hasNext()) {
                Row d = objectData.next();
                data.put((String) d.get("PROPERTY_NAME"), d.get("PROPERTY_VALUE"));
            }
            // The properties are nested under DATA together with the type code, not placed at the
            // top level as the OBJECT_DATA key that createFlow reads.
            JSONObject d = new JSONObject();
            d.put("OBJECT_DATA", data);
            d.put("FLOW_OBJECT_TYPE", f.get("FLOW_OBJECT_TYPE"));
            flowObject.put("DATA", d);
            flowObjects.put(flowObject);
        }
        flow.put("FLOW_OBJECTS",flowObjects);

        Iterator<Row> cRows = dObj.getRows("ADSFlowObjectConnections");
        JSONArray connections = new JSONArray();
        index = 0;
        while (cRows.hasNext()) {
            Row cRow = cRows.next();
            JSONObject connection = new JSONObject();
            connection.put("FLOW_ID",flowId);
            // Connection ids are renumbered from 0 in iteration order rather than copied from the
            // stored FLOW_CONNECTION_ID.
            connection.put("FLOW_CONNECTION_ID",index);
            index++;
            connection.put("SOURCE_ID", flowObjectIds.get(cRow.get("SOURCE_UNIQUE_FLOW_OBJECT_ID")));
            connection.put("TARGET_ID", flowObjectIds.get(cRow.get("TARGET_UNIQUE_FLOW_OBJECT_ID")));
            connection.put("SOURCE_NODE",cRow.get("SOURCE_NODE"));
            connection.put("TARGET_NODE",cRow.get("TARGET_NODE"));
            connections.put(connection);
        }
        flow.put("CONNECTIONS",connections);
        return flow;
    }

    /**
     * Fetches all of one flow's rows across five tables in one call, filtered by FLOW_ID.
     * Connections and property data are optional joins, so a flow without them still returns its
     * details and objects.
     */
    public static DataObject getFlowDataObject(Long flowId) throws DataAccessException {
        List<String> tables = new ArrayList<String>();
        tables.add("ADSFlowDetails");
        tables.add("ADSFlowObjects");
        tables.add("ADSFlowObjectConnections");
        tables.add("ADSFlowObjectTypes");
        tables.add("ADSFlowObjectData");
        List<String> optionals = new ArrayList<String>();
        optionals.add("ADSFlowObjectConnections");
        optionals.add("ADSFlowObjectData");
        Criteria c = new Criteria(Column.getColumn("ADSFlowDetails", "FLOW_ID"), flowId, QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistenceLite().get(tables, optionals, c);
        return dObj;
    }

    /**
     * Schedules a single run of FlowTimerTask at the current time plus the timer's wait, and
     * records the timer against the execution. All rows are stored together by the final add call.
     */
    public static void createTimer(Long executionId, Flow flow, FlowTimer timer) throws Exception {
        WritableDataObject dObj = new WritableDataObject();
        Row scheduleRow = new Row("Schedule");
        // The schedule name is built from the timer's unique object id.
        scheduleRow.set("SCHEDULE_NAME", "Flow_Timer_" + timer.getId());
        scheduleRow.set("DESCRIPTION", "Flow timer for execution id:" + executionId + " of flow id:"+ flow.getFlowId());
        dObj.addRow(scheduleRow);

        CalendarRowConfig calRowConf = new CalendarRowConfig();
        // The absolute fire time comes from the wall clock and is split into calendar fields in
        // the JVM default time zone. For example, a 90000 ms wait started at 10:00:00 gives
        // today's date and an execution time of 10:01:30. The month is passed as Calendar's
        // zero-based value.
        Long timerWaitInMillis = System.currentTimeMillis() + timer.getWaitInMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timerWaitInMillis);
        calRowConf.setStartDate(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
        calRowConf.setExecutionTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        calRowConf.setScheduleType(CalendarRowConfig.ScheduleType.NONE);
        Row calendar = calRowConf.toCalendarRow();
        // The SCHEDULE_ID value from scheduleRow is shared by the calendar, task input, scheduled
        // task and timer rows, which links all of them to one schedule once saved.
        calendar.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
        dObj.addRow(calendar);

        // Looks up the scheduler task id once and uses it for both the task input row and the
        // scheduled task row.
        Long taskId = SchedulerUtil.getTaskId("FlowTimerTask");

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

        // Ties the execution and the timer object to the schedule. It keeps the relative wait,
        // while the calendar row holds the absolute time.
        Row r = new Row("ADSFlowTimers");
        r.set("FLOW_EXECUTION_ID", executionId);
        r.set("UNIQUE_FLOW_OBJECT_ID", timer.getId());
        r.set("TIMER_TYPE", 1);
        r.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
        r.set("WAIT_TIME_MILLIS", timer.getWaitInMillis());
        dObj.addRow(r);
        CommonUtil.getPersistenceLite().add(dObj);
    }

    /**
     * Inserts a new execution row stamped with the current time and returns its generated
     * FLOW_EXECUTION_ID, read from the row after add. Each call starts a separate execution.
     */
    public static Long getExecutionId(Flow flow) throws DataAccessException {
        Row r = new Row("ADSFlowExecutionDetails");
        r.set("FLOW_ID" , flow.getFlowId());
        r.set("START_TIME", new Timestamp(System.currentTimeMillis()));
        WritableDataObject dO = new WritableDataObject();
        dO.addRow(r);
        CommonUtil.getPersistenceLite().add(dO);
        return (Long) r.get("FLOW_EXECUTION_ID");
    }

    /**
     * Builds a full new set of flow rows into dO, in the same way as createFlow, with MODIFIED_BY
     * taken from the input and both timestamps set to now. Unlike createFlow, dO is used as given,
     * so callers must pass a non-null object. Nothing is persisted here.
     */
    public static DataObject updateFlow(JSONObject flowDetails, DataObject dO) throws JSONException, DataAccessException {
        List<String> tables = new ArrayList<String>();
        tables.add("ADSFlowDetails");
        tables.add("ADSFlowObjects");
        tables.add("ADSFlowObjectConnections");
        tables.add("ADSFlowObjectData");

        Row r = new Row("ADSFlowDetails");
        r.set("FLOW_NAME", flowDetails.optString("FLOW_NAME", null));
        r.set("DESCRIPTION", flowDetails.optString("DESCRIPTION"));
        r.set("FLOW_TYPE", flowDetails.optInt("FLOW_TYPE"));
        r.set("MODIFIED_BY", flowDetails.getLong("MODIFIED_BY"));
        Timestamp t = new Timestamp(System.currentTimeMillis());
        r.set("CREATED_ON", t);
        r.set("MODIFIED_ON", t);
        r.set("EXTENDED_PROPERTIES", flowDetails.opt("EXTENDED_PROPERTIES"));
        dO.addRow(r);
        // A new generated FLOW_ID holder, which every child row added below is linked to.
        UniqueValueHolder flowId = (UniqueValueHolder) r.get("FLOW_ID");

        JSONObject flow = flowDetails.getJSONObject("FLOW");
        JSONArray flowObjects = flow.getJSONArray("FLOW_OBJECTS");
        HashMap flowObjectIds = new HashMap();
        for (int i = 0;i < flowObjects.length(); i++) {
            JSONObject flowObject = flowObjects.getJSONObject(i);
            Row fo = new Row("ADSFlowObjects");
            fo.set("FLOW_OBJECT_ID", i);
            fo.set("FLOW_ID", flowId);
            fo.set("FLOW_OBJECT_TYPE", flowObject.getInt("FLOW_OBJECT_TYPE"));
            fo.set("FLOW_OBJECT_NAME", flowObject.get("FLOW_OBJECT_NAME"));
            fo.set("DESCRIPTION", flowObject.optString("DESCRIPTION"));
            fo.set("FLOW_OBJECT_CUSTOM_CLASS", flowObject.opt("FLOW_OBJECT_CUSTOM_CLASS"));
            fo.set("POSITION_X", flowObject.get("POSITION_X"));
            fo.set("POSITION_Y", flowObject.get("POSITION_Y"));
            fo.set("EXTENDED_PROPERTIES", flowObject.opt("EXTENDED_PROPERTIES"));
            dO.addRow(fo);
            // Index-to-key map used to resolve the positional SOURCE_ID and TARGET_ID of each
            // connection.
            flowObjectIds.put(i , fo.get("UNIQUE_FLOW_OBJECT_ID"));

            if (flowObject.has("OBJECT_DATA")) {
                JSONObject fObjData = flowObject.getJSONObject("OBJECT_DATA");
                Iterator<String> it = fObjData.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    Row dRow = new Row("ADSFlowObjectData");
                    dRow.set("PROPERTY_NAME", key);
                    dRow.set("PROPERTY_VALUE", fObjData.get(key));
                    dRow.set("UNIQUE_FLOW_OBJECT_ID", fo.get("UNIQUE_FLOW_OBJECT_ID"));
                    dO.addRow(dRow);
                }
            }
        }

        JSONArray connections = flow.getJSONArray("CONNECTIONS");
        for (int i = 0; i < connections.length(); i++) {
            JSONObject connection = connections.getJSONObject(i);
            Row con = new Row("ADSFlowObjectConnections");
            con.set("FLOW_ID" , flowId);
            con.set("FLOW_CONNECTION_ID" , i);
            con.set("SOURCE_UNIQUE_FLOW_OBJECT_ID" , flowObjectIds.get(connection.getInt("SOURCE_ID")));
            con.set("TARGET_UNIQUE_FLOW_OBJECT_ID" , flowObjectIds.get(connection.getInt("TARGET_ID")));
            con.set("SOURCE_NODE" , connection.get("SOURCE_NODE"));
            con.set("TARGET_NODE" , connection.get("TARGET_NODE"));
            dO.addRow(con);
            // As in createFlow, each connection row is written back into the caller's JSON under
            // CONNECTION_ROW.
            connection.put("CONNECTION_ROW" , con);
        }

        return dO;
    }
    /**
     * Loads the flow's objects together with their details, timers and schedules, deletes every
     * Schedule row found and the details row, and then sends the changes through update. update is
     * called even when nothing was found.
     */
    public static void deleteFlow(Long id) throws DataAccessException {
        List<String> tables = new ArrayList<String>();
        tables.add("ADSFlowTimers");
        tables.add("ADSFlowObjects");
        tables.add("Schedule");
        tables.add("ADSFlowDetails");

        List<String> opts = new ArrayList<String>();
        opts.add("ADSFlowTimers");
        opts.add("Schedule");

        // The criteria filter on ADSFlowObjects, which is a required join, so a flow that has no
        // objects comes back empty and nothing is deleted.
        DataObject dObj = CommonUtil.getPersistenceLite().get(tables, opts, new Criteria(Column.getColumn("ADSFlowObjects" , "FLOW_ID"), id , QueryConstants.EQUAL));
        if (!dObj.isEmpty()) {
            Iterator<Row> rows = dObj.getRows("Schedule");
            while (rows.hasNext()) {
                dObj.deleteRow(rows.next());
            }
            Row f = dObj.getFirstRow("ADSFlowDetails");
            dObj.deleteRow(f);
        }
        CommonUtil.getPersistenceLite().update(dObj);
    }
}
