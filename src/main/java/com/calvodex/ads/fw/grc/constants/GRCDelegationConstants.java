/*
 * Defines delegation action names and three fixed maps from action names to GRCModules module
 * names. The static block builds each map once at class load and wraps it unmodifiable. Each
 * getter then hands back that same shared map.
 */
package com.calvodex.ads.fw.grc.constants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GRCDelegationConstants {

    // JIT
    public static final String JIT_POLICY_ALL_ACTIONS = "JIT_POLICY_ALL_ACTIONS";

    // SOD
    public static final String SOD_POLICY_ALL_ACTIONS = "SOD_POLICY_ALL_ACTIONS";


    public static final String JIT_POLICY_REVOKE_ASSIGNMENT = "JIT_POLICY_REVOKE_ASSIGNMENT";

    public static final String JIT_POLICY_WORKFLOW_ACTIONS = "JIT_POLICY_WORKFLOW_ACTIONS";
    
    
    public static class GRCModules {
        public static final String ENTITLEMENTS = "Entitlements";
        public static final String SOD_POLICY = "SODPolicy";
        public static final String JIT_POLICY = "JITPolicy";
        public static final String ACCESS_TEMPLATES = "AccessTemplates";
    }

    private static final Map<String, String> ACCESS_TEMPLATE_SOD_ACTION_MAP;
    private static final Map<String, String> ACCESS_TEMPLATE_JIT_WF_MAP;
    private static final Map<String, String> ENTITLEMENT_JIT_WF_MAP;

    static {
        // Each map gets a fresh HashMap because Collections.unmodifiableMap wraps rather than
        // copies. Reusing one HashMap would let later puts show up in maps already built.
        Map<String, String> tempMap = new HashMap<>();

        tempMap.put(AccessTemplateOperations.ACCESS_TEMPLATE_ACTION, GRCModules.ACCESS_TEMPLATES);
        // For example, getAccessTemplateSODActionMap().get("SOD_POLICY_ALL_ACTIONS") gives
        // "SODPolicy".
        tempMap.put(SOD_POLICY_ALL_ACTIONS, GRCModules.SOD_POLICY);

        ACCESS_TEMPLATE_SOD_ACTION_MAP = Collections.unmodifiableMap(tempMap);

        tempMap = new HashMap<>();

        // ACCESS_TEMPLATE_ACTION maps to AccessTemplates in both access-template maps.
        tempMap.put(AccessTemplateOperations.ACCESS_TEMPLATE_ACTION, GRCModules.ACCESS_TEMPLATES);
        tempMap.put(JIT_POLICY_WORKFLOW_ACTIONS, GRCModules.JIT_POLICY);

        ACCESS_TEMPLATE_JIT_WF_MAP = Collections.unmodifiableMap(tempMap);

        tempMap = new HashMap<>();

        tempMap.put(EntitlementOperations.MANAGE_ENTITLEMENT_CATALOG, GRCModules.ENTITLEMENTS);
        tempMap.put(JIT_POLICY_WORKFLOW_ACTIONS, GRCModules.JIT_POLICY);

        ENTITLEMENT_JIT_WF_MAP = Collections.unmodifiableMap(tempMap);
    }

    /**
     * Returns the shared unmodifiable map, on which put or remove throws
     * UnsupportedOperationException.
     */
    public static Map<String, String> getAccessTemplateSODActionMap() {
        return ACCESS_TEMPLATE_SOD_ACTION_MAP;
    }

    public static Map<String, String> getAccessTemplateJITWFMap() {
        return ACCESS_TEMPLATE_JIT_WF_MAP;
    }

    public static Map<String, String> getEntitlementJITWFMap() {
        return ENTITLEMENT_JIT_WF_MAP;
    }

    public static class EntitlementOperations {

        public static final String MANAGE_ENTITLEMENT_CATALOG = "MANAGE_ENTITLEMENT_CATALOG";

        public static final String CONFIGURE_ENTITLEMENT_PROPERTIES = "CONFIGURE_ENTITLEMENT_PROPERTIES";
    }

    public static class AccessTemplateOperations {

        public static final String ACCESS_TEMPLATE_ACTION = "ACCESS_TEMPLATE_ACTION";

        public static final String ACCESS_TEMPLATE_DELETE_ACTION = "ACCESS_TEMPLATE_DELETE_ACTION";

        public static final String ACCESS_TEMPLATE_UPDATE_ACTION = "ACCESS_TEMPLATE_UPDATE_ACTION";
    }
}
