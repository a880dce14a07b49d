/*
 * Looks up five incident adapter implementations from ObjectFactory by configuration key, once,
 * when the class is initialized. It then hands the same instances out through static getters. All
 * lookups share one try block, so an exception stops the lookups that follow it. The finally block
 * still assigns every field, so any adapter not yet obtained stays null, and its getter returns
 * null.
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
    private static final IncidentTicketTabAdapter INCIDENT_TICKET_TAB_DATA_ADAPTER;

    static {
        // Locals are needed because each static final field must be assigned exactly once.
        // Assigning them in finally satisfies that on both the normal and the exception path.
        IncidentUtilAdapter incidentUtilAdapter = null;
        IncidentDetailsAdapter incidentDetailsAdapter = null;
        IncidentTabAdapter incidentTabAdapter = null;
        IncidentRuleAdapter incidentRuleAdapter = null;
        IncidentTicketTabAdapter incidentTicketTabAdapter = null;
        try {
            // Order matters on failure. An exception here, including a ClassCastException from a
            // wrong implementation type, leaves all five adapters null, while one at the last
            // lookup loses only the ticket tab adapter.
            incidentUtilAdapter = (IncidentUtilAdapter) ObjectFactory.getInstance().getImpl("INCIDENT_UTIL_IMPL");
            incidentDetailsAdapter = (IncidentDetailsAdapter) ObjectFactory.getInstance().getImpl("INCIDENT_DETAILS_IMPL");
            incidentTabAdapter = (IncidentTabAdapter) ObjectFactory.getInstance().getImpl("INCIDENT_TAB_DATA_ADAPTER_IMPL");
            incidentRuleAdapter =  (IncidentRuleAdapter) ObjectFactory.getInstance().getImpl("INCIDENT_RULE_ADAPTER_IMPL");
            incidentTicketTabAdapter = (IncidentTicketTabAdapter) ObjectFactory.getInstance().getImpl("INCIDENT_TICKET_TAB_DATA_ADAPTER_IMPL");
        } catch (Exception e){
            // The exception is only logged, so class initialization still completes and callers
            // see nulls rather than an initialization error.
            LOGGER.log(Level.SEVERE,"Exception while getting alert adapter : ", e);
        } finally {
            INCIDENT_UTIL_ADAPTER = incidentUtilAdapter;
            INCIDENT_DETAILS_ADAPTER = incidentDetailsAdapter;
            INCIDENT_TAB_DATA_ADAPTER = incidentTabAdapter;
            INCIDENT_RULE_ADAPTER = incidentRuleAdapter;
            INCIDENT_TICKET_TAB_DATA_ADAPTER = incidentTicketTabAdapter;
        }

    }

    /**
     * Returns the shared instance, which is null if its lookup failed or was never reached.
     */
    public static IncidentUtilAdapter getIncidentUtilAdapter() {
        return INCIDENT_UTIL_ADAPTER;
    }
    public static IncidentDetailsAdapter getIncidentDetailsAdapter() {
        return INCIDENT_DETAILS_ADAPTER;
    }

    public static IncidentTabAdapter getIncidentTabDataAdapter() {
        return INCIDENT_TAB_DATA_ADAPTER;
    }
    public static IncidentRuleAdapter getIncidentRuleAdapter() {
        return INCIDENT_RULE_ADAPTER;
    }

    public static IncidentTicketTabAdapter getIncidentTicketTabDataAdapter(){ return INCIDENT_TICKET_TAB_DATA_ADAPTER;}


}
