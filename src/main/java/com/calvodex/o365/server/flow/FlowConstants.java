/*
 * Shared constants for flows: four integer codes for kinds of flow object, and string names of
 * tables, columns and map keys. All are compile-time constants, so their values are inlined into
 * the code that uses them, which must be recompiled after a change.
 */
package com.calvodex.o365.server.flow;

public final class FlowConstants {


    /**
     * The kinds action, condition, timer and custom have distinct codes 1 to 4; any value compared
     * with them must use these numbers.
     */
    public static final int FLOW_ACTION    = 1;
    public static final int FLOW_CONDITION = 2;
    public static final int FLOW_TIMER     = 3;
    public static final int FLOW_CUSTOM    = 4;






    public static final String FLOW = "FLOW";

    /**
     * Names of seven flow tables: details, object types, objects, timers, object data, connections
     * and execution details.
     */
    public static final String FLOW_TABLE = "ADSFlowDetails";
    public static final String FLOW_OBJECT_TYPES_TABLE = "ADSFlowObjectTypes";
    public static final String FLOW_OBJECTS_TABLE = "ADSFlowObjects";
    public static final String FLOW_TIMERS_TABLE = "ADSFlowTimers";
    public static final String FLOW_OBJECT_DATA_TABLE = "ADSFlowObjectData";
    public static final String FLOW_CONNECTIONS_TABLE = "ADSFlowObjectConnections";
    public static final String FLOW_EXECUTION_DETAILS_TABLE = "ADSFlowExecutionDetails";

    /**
     * Keys for identifying flows, connections and executions and for a flow's descriptive, audit
     * and enabled fields; each value equals its constant's name.
     */
    public static final String FLOW_ID = "FLOW_ID";
    public static final String FLOW_CONNECTION_ID = "FLOW_CONNECTION_ID";
    public static final String FLOW_EXECUTION_ID = "FLOW_EXECUTION_ID";
    public static final String FLOW_NAME = "FLOW_NAME";
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String FLOW_TYPE = "FLOW_TYPE";
	public static final String CREATED_BY = "CREATED_BY";
	public static final String MODIFIED_BY = "MODIFIED_BY";
    public static final String CREATED_ON = "CREATED_ON";
    public static final String MODIFIED_ON = "MODIFIED_ON";
	public static final String ENABLED = "ENABLED";
    public static final String START_TIME = "START_TIME";
	public static final String EXTENDED_PROPERTIES = "EXTENDED_PROPERTIES";

    /**
     * Keys linking nodes, in single and plural forms for target and source, plus one for a
     * connection row.
     */
    public static final String TARGET_NODE = "TARGET_NODE";
    public static final String SOURCE_NODE = "SOURCE_NODE";
	public static final String TARGET_NODES = "TARGET_NODES";
	public static final String SOURCE_NODES = "SOURCE_NODES";
    public static final String CONNECTION_ROW = "CONNECTION_ROW";

    /**
     * Identifier and descriptive attributes of a single flow object, such as type, class, name and
     * style class.
     */
    public static final String UNIQUE_FLOW_OBJECT_ID = "UNIQUE_FLOW_OBJECT_ID";
    public static final String UNIQUE_FLOW_CONNECTION_ID = "UNIQUE_FLOW_CONNECTION_ID";
    public static final String FLOW_OBJECT_ID = "FLOW_OBJECT_ID";
    public static final String FLOW_OBJECT_TYPE = "FLOW_OBJECT_TYPE";
    public static final String FLOW_OBJECT_CLASS = "FLOW_OBJECT_CLASS";
    public static final String FLOW_OBJECT_NAME = "FLOW_OBJECT_NAME";
    public static final String FLOW_OBJECT_TYPE_NAME = "FLOW_OBJECT_TYPE_NAME";
    public static final String FLOW_OBJECT_COMPONENT = "FLOW_OBJECT_COMPONENT";
    public static final String FLOW_OBJECT_CUSTOM_CLASS = "FLOW_OBJECT_CUSTOM_CLASS";
    public static final String FLOW_OBJECT_STYLE_CLASS = "FLOW_OBJECT_STYLE_CLASS";

    /**
     * A connection's two ends, given by the unique object ids of source and target.
     */
    public static final String SOURCE_UNIQUE_FLOW_OBJECT_ID = "SOURCE_UNIQUE_FLOW_OBJECT_ID";
    public static final String TARGET_UNIQUE_FLOW_OBJECT_ID = "TARGET_UNIQUE_FLOW_OBJECT_ID";

    /**
     * Source and target ids alongside their block ids.
     */
    public static final String SOURCE_ID = "SOURCE_ID";
    public static final String TARGET_ID = "TARGET_ID";
    public static final String TARGET_BLOCK_ID = "TARGET_BLOCK_ID";
    public static final String SOURCE_BLOCK_ID = "SOURCE_BLOCK_ID";


    /**
     * An object's x and y coordinates.
     */
    public static final String POSITION_X = "POSITION_X";
    public static final String POSITION_Y = "POSITION_Y";

    /**
     * Keys of a property name and value pair.
     */
    public static final String PROPERTY_NAME = "PROPERTY_NAME";
    public static final String PROPERTY_VALUE = "PROPERTY_VALUE";

    public static final String TIMER_VALUE = "TIMER_VALUE";


    /**
     * Timer settings: its type, a wait time in milliseconds and a frequency.
     */
    public static final String TIMER_TYPE = "TIMER_TYPE";
    public static final String WAIT_TIME_MILLIS = "WAIT_TIME_MILLIS";
    public static final String FREQUENCY = "FREQUENCY";


	/**
	 * Keys that group a flow's objects, connections and object parameters, plus a modified marker.
	 */
	public static final String FLOW_OBJECTS = "FLOW_OBJECTS";
    public static final String CONNECTIONS = "CONNECTIONS";
    public static final String OBJECT_PARAMS = "OBJECT_PARAMS";
    public static final String MODIFIED = "MODIFIED";
	/**
	 * Its value differs from its constant name, unlike most of its neighbours.
	 */
	public static final String FLOW_SCHEDULE_TASK = "ADSFlowTimerTask";

}
