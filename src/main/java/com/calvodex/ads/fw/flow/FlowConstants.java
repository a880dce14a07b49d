/*
 * Shared constants for the flow package: integer codes for the four kinds of flow object, and
 * string names used as keys and labels. FlowObjectType reads FLOW_ACTION through FLOW_CUSTOM, and
 * Flow.toJSON writes the flow name under FLOW_OBJECT_NAME.
 */
package com.calvodex.ads.fw.flow;

/**
 * Every field is a public static final primitive or string, so each is a compile-time constant
 * inlined into the classes that use it. Changing a value means recompiling those classes as well.
 */
public final class FlowConstants {

    //Flow Types
    public static final int FLOW_ACTION			  = 1;
    /**
     * The codes 1 to 4 key FlowObjectType's lookup map, so they must stay distinct. A repeated
     * code would let a later enum constant overwrite an earlier entry in that map.
     */
    public static final int FLOW_CONDITION        = 2;
    public static final int FLOW_TIMER            = 3;
    public static final int FLOW_CUSTOM           = 4;

    public static final String FLOW					 = "FLOW";

    public static final String FLOW_TABLE					 = "ADSFlowDetails";
    public static final String FLOW_OBJECT_TYPES_TABLE       = "ADSFlowObjectTypes";
    public static final String FLOW_OBJECTS_TABLE            = "ADSFlowObjects";
    public static final String FLOW_TIMERS_TABLE             = "ADSFlowTimers";
    public static final String FLOW_OBJECT_DATA_TABLE        = "ADSFlowObjectData";
    public static final String FLOW_CONNECTIONS_TABLE        = "ADSFlowObjectConnections";
    public static final String FLOW_EXECUTION_DETAILS_TABLE  = "ADSFlowExecutionDetails";

    public static final String FLOW_ID 	                     = "FLOW_ID";
    public static final String FLOW_CONNECTION_ID            = "FLOW_CONNECTION_ID";
    public static final String FLOW_EXECUTION_ID             = "FLOW_EXECUTION_ID";
    public static final String FLOW_NAME 	                 = "FLOW_NAME";
    public static final String DESCRIPTION 	                      = "DESCRIPTION";
    public static final String FLOW_TYPE 	                      = "FLOW_TYPE";
    public static final String CREATED_BY 	                      = "CREATED_BY";
    public static final String MODIFIED_BY 	                      = "MODIFIED_BY";
    public static final String CREATED_ON 	                      = "CREATED_ON";
    public static final String MODIFIED_ON 	                      = "MODIFIED_ON";
    public static final String START_TIME 	                      = "START_TIME";
    public static final String EXTENDED_PROPERTIES 	              = "EXTENDED_PROPERTIES";

    public static final String TARGET_NODE		  = "TARGET_NODE";
    public static final String SOURCE_NODE		  = "SOURCE_NODE";
    public static final String TARGET_NODES		  = "TARGET_NODES";
    public static final String SOURCE_NODES		  = "SOURCE_NODES";
    public static final String CONNECTION_ROW     = "CONNECTION_ROW";

    public static final String UNIQUE_FLOW_OBJECT_ID                    = "UNIQUE_FLOW_OBJECT_ID";
    public static final String FLOW_OBJECT_ID                    = "FLOW_OBJECT_ID";
    public static final String FLOW_OBJECT_TYPE                  = "FLOW_OBJECT_TYPE";
    public static final String FLOW_OBJECT_CLASS                 = "FLOW_OBJECT_CLASS";
    /**
     * Flow.toJSON stores the flow's name under this key, so changing the value changes the key in
     * that JSON.
     */
    public static final String FLOW_OBJECT_NAME                  = "FLOW_OBJECT_NAME";
    public static final String FLOW_OBJECT_TYPE_NAME             = "FLOW_OBJECT_TYPE_NAME";
    public static final String FLOW_OBJECT_COMPONENT             = "FLOW_OBJECT_COMPONENT";
    public static final String FLOW_OBJECT_CUSTOM_CLASS          = "FLOW_OBJECT_CUSTOM_CLASS";
    public static final String FLOW_OBJECT_STYLE_CLASS           = "FLOW_OBJECT_STYLE_CLASS";

    public static final String SOURCE_UNIQUE_FLOW_OBJECT_ID      = "SOURCE_UNIQUE_FLOW_OBJECT_ID";
    public static final String TARGET_UNIQUE_FLOW_OBJECT_ID      = "TARGET_UNIQUE_FLOW_OBJECT_ID";
    public static final String SOURCE_ID                         = "SOURCE_ID";
    public static final String TARGET_ID                         = "TARGET_ID";
    public static final String POSITION_X                        = "POSITION_X";
    public static final String POSITION_Y                        = "POSITION_Y";

    public static final String PROPERTY_NAME           = "PROPERTY_NAME";
    public static final String PROPERTY_VALUE           = "PROPERTY_VALUE";

    public static final String TIMER_VALUE                       = "TIMER_VALUE";
    public static final String TIMER_TYPE                        = "TIMER_TYPE";
    public static final String WAIT_TIME_MILLIS                  = "WAIT_TIME_MILLIS";
    public static final String FREQUENCY                         = "FREQUENCY";


    public static final String FLOW_OBJECTS = "FLOW_OBJECTS";
    public static final String CONNECTIONS = "CONNECTIONS";
    public static final String OBJECT_DATA = "OBJECT_DATA";

    public static final String FLOW_SCHEDULE_TASK = "FlowTimerTask";


}
