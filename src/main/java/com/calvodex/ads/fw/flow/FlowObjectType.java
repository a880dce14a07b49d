/*
 * Enum over the integer flow-object codes from FlowConstants, with a map from each code back to
 * its constant.
 */
package com.calvodex.ads.fw.flow;

import java.util.HashMap;
import java.util.Map;

public enum FlowObjectType {
    FLOW_ACTION(FlowConstants.FLOW_ACTION),
    FLOW_CONDITION(FlowConstants.FLOW_CONDITION),
    FLOW_TIMER(FlowConstants.FLOW_TIMER),
    CUSTOM(FlowConstants.FLOW_CUSTOM),;

    int type ;
    private final static Map<Integer,FlowObjectType> LOOKUP = new HashMap<Integer,FlowObjectType>();
    static{
        for( FlowObjectType r: FlowObjectType.values()) {
            LOOKUP.put(r.getFlowObjectType(), r);
        }
    }
    FlowObjectType(int type){
        this.type = type;
    }
    public final int getFlowObjectType(){
        return type;
    }
}
