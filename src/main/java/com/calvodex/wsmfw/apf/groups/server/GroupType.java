/*
 * Names the two group kinds as string constants and, for the dynamic kind, creates the
 * BaseDynamicGroupImpl that handles a given group model.
 */
package com.calvodex.wsmfw.apf.groups.server;

import com.calvodex.wsmfw.apf.groups.server.dynamicgroup.BaseDynamicGroupImpl;
import com.calvodex.wsmfw.apf.sync.model.APFGroup;

public class GroupType {
    public static final String STATIC = "STATIC_GROUP";
    public static final String DYNAMIC = "DYNAMIC_GROUP";

    public static class STATIC_GROUP {

    }

    public static class DYNAMIC_GROUP {

        public static BaseDynamicGroupImpl getInstance(APFGroup groupObj) {
            return new BaseDynamicGroupImpl(groupObj);
        }
    }
}
