/*
 * Resolves four incident adapter implementations once, when the class is initialized, by asking
 * the ObjectFactory singleton for the implementation registered under each key, and hands them out
 * through static getters. The lookups run in a fixed order: util, details, tab, rule. If any
 * lookup or cast throws, the exception is logged and that adapter and every later one stay null.
 * The getters can therefore return null.
 */
package com.calvodex.ads.fw.common.incident.adapter;

import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

public class IncidentAdapterFactory {
    private static final Logger LOGGER = Logger.getLogger(IncidentAdapterFactory.class.getName());

    private static final IncidentTabAdapter INCIDENT_TAB_DATA_ADAPTER;
    private static final IncidentUtilAdapter INCIDENT_UTIL_ADAPTER;
    private static final IncidentDetailsAdapter INCIDENT_DETAILS_ADAPTER;
    private static final IncidentRuleAdapter INCIDENT_RULE_ADAPTER;

    static {
        // Locals start as null so the finally block can copy whatever was resolved before a
        // failure.
        IncidentUtilAdapter incidentUtilAdapter = null;
        IncidentDetailsAdapter incidentDetailsAdapter = null;
        IncidentTabAdapter incidentTabAdapter = null;
        IncidentRuleAdapter incidentRuleAdapter = null;

        try {
            incidentUtilAdapter = ((IncidentUtilAdapter) ObjectFactory.getInstance().getImpl ("INCIDENT_UTIL_IMPL"));
            incidentDetailsAdapter = ((IncidentDetailsAdapter) ObjectFactory.getInstance().getImpl ("INCIDENT_DETAILS_IMPL"));
            incidentTabAdapter = ((IncidentTabAdapter) ObjectFactory.getInstance().getImpl ("INCIDENT_TAB_DATA_ADAPTER_IMPL"));
            incidentRuleAdapter = ((IncidentRuleAdapter) ObjectFactory.getInstance().getImpl ("INCIDENT_RULE_ADAPTER_IMPL"));

        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while getting alert adapter : ", e);
        } finally {
            // The finally block assigns every static final field on both the success path and the
            // failure path. Without it, the compiler would reject the fields as possibly
            // unassigned.
            INCIDENT_UTIL_ADAPTER = incidentUtilAdapter;
            INCIDENT_DETAILS_ADAPTER = incidentDetailsAdapter;
            INCIDENT_TAB_DATA_ADAPTER = incidentTabAdapter;
            INCIDENT_RULE_ADAPTER = incidentRuleAdapter;
        }
    }

    public static IncidentUtilAdapter getIncidentUtilAdapter () {
        return INCIDENT_UTIL_ADAPTER;
    }
    public static IncidentDetailsAdapter getIncidentDetailsAdapter (){
        return INCIDENT_DETAILS_ADAPTER;
    }
    public static IncidentTabAdapter getIncidentTabDataAdapter (){
        return INCIDENT_TAB_DATA_ADAPTER;
    }
    public static IncidentRuleAdapter getIncidentRuleAdapter () {
        return  INCIDENT_RULE_ADAPTER;
    }
}
