package com.calvodex.ads.fw.common.incident;

/**
 * The IncidentManagementStatus is to hold the different enums with corresponding status messages.
 * <p>
 * It contains three enums IncidentManagementServerStatus, IncidentManagementClientStatus and IncidentManagementClientFields.
 * <p>
 * First We can see IncidentManagementServerStatus enum which handles the different status codes for errors which won't be visible
 * to users directly. Basically it holds the json response status code.
 * <p>
 * Next We can see IncidentManagementClientStatus which holds the client display message keys and contains the inner enum ToolRelatedStatus.
 * <ul>
 *   <li>ToolRelatedStatus enum is to hold the tools personalized status messages. which can be leveraged at module level</li>
 *   <li>IncidentManagementClientFields enum is to hold the different client properties of tickets frequently used across the incident management.</li>
 * </ul>
 */
public class IncidentManagementStatus {

    /**
     * Status enum to hold the general server status and error codes
     */
    public enum IncidentManagementServerStatus {
        /**
         * Constant names are the enum identity; the message strings are what gets written into
         * JSON responses, so renaming a constant or editing a message changes two different
         * contracts.
         */
        STATUS_SUCCESS("SUCCESS"),
        STATUS_UNABLE_TO_UPDATE("UNABLE_TO_UPDATE"),
        STATUS_EXCEPTION_OCCURRED("EXCEPTION_OCCURRED"),
        /**
         * Unlike most entries, this message and TICKET_CREATION_FAILED hold spaced phrases rather
         * than identifier-style codes, so callers matching on text must use the exact phrase.
         */
        STATUS_FETCH_FAILED("FAILED TO FETCH TICKET DETAILS"),
        STATUS_CONNECTION_FAILED("CONNECTION_FAILED"),
        STATUS_FILE_NOT_FOUND("FILE_NOT_FOUND"),
        /**
         * IncidentManagementUtil.createTicket puts this constant itself, not its message, under
         * STATUS when the tool reports failure.
         */
        TICKET_CREATION_FAILED("FAILED TO CREATE TICKET"),
        /**
         * getDefaultPropertiesList sets this both when the tool response lacks DEFAULT_PROPERTIES
         * and when any exception is thrown.
         */
        DEFAULT_PROPS_FETCH_FAILED("DEFAULT_PROPS_FETCH_FAILED"),
        DEFAULT_PROPS_INVALID_VALUE("DEFAULT_PROPS_INVALID_VALUE");

        private final String message;

        IncidentManagementServerStatus(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Status enum to hold the general client status display message that can be leveraged at all places
     */
    public enum IncidentManagementClientStatus {
        /**
         * Each message here is an i18n resource key, not display text; it must exist in the
         * resource bundle to be resolved for the client.
         */
        TICKET_CREATION_FAILED("ads.incident.ticket.creation.failed"),
        TICKET_ENABLE_MESSAGE("ads.incident.ticketingtool.enable_ticketingtool_message"),
        TICKET_SERVER_NOT_REACHABLE("ads.incident.ticket.server_not_reachable"),
        TICKET_FETCH_FAILED("ads.incident.ticket.fetch.failed"),
        TICKET_AUTHENTICATION_FAILED("ads.incident.ticket.authentication_denied.message"),
        TICKET_GETTING_PROCESSED_MESSAGE("ads.incident.ticket.processing.message"),
        /**
         * getTicketDetails returns this key with error code 7425 when the requested TOOL_ID
         * differs from the configured tool.
         */
        TOOL_MISMATCH_MESSAGE("ads.incident.ticket.tool.mismatch.message"),
        TICKET_INVALID_MESSAGE("ads.incident.ticket.invalid"),
        TICKET_NOT_FOUND("ads.incident.ticket.notfound"),
        TICKET_CREATION_FAILED_DUE_TO_ASSIGNEE_UNAVAILABILITY("ads.incident.ticket.creation_failed_agent_unavailability");

        private final String message;

        IncidentManagementClientStatus(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        /**
         * To add any additional field that is similar only for particular tool
         */
        public enum ToolRelatedStatus {
            ALARMSONE_UPGRADE_MESSAGE("ads.incident.alarmsone.upgrade.message"),
            /**
             * The constant name is spelled ALAMRSONE; references must use that spelling, and
             * correcting it would break every caller.
             */
            ALAMRSONE_TICKET_CREATION_FAILED("ads.incident.alarmsone.ticket.failed"),
            ALAMRSONE_INVALID_WEBHOOKS("ads.incident.alarmsone.invalid.webhooks"),
            JIRA_VALID_ISSUE_TYPE("ads.incident.jira.valid_issue_type"),
            JIRA_VALID_PROJECT("ads.incident.jira.valid_project"),
            JIRA_VALID_ISSUE_TYPE_AND_PROJECT("ads.incident.jira.valid_issue_type_project"),
            JIRA_AUTHENTICATION_CAPTCHA_FAILURE("ads.incident.jira.captcha_failure"),
            JIRA_COMPONENT_MISSING("ads.incident.jira.component_missing_issue"),
            SDP_MSP_INVALID_INPUT("ads.incident.sdpmsp.invalid.input"),
            SDP_MANDATORYFIELD_MESSAGE("ads.incident.sdp.mandatoryfield.message"),
            SDP_CLOUD_INVALID_TICKET_MESSAGE("ads.incident.sdpcloud.invalid.ticket.message"),
            SDP_CLOUD_UNAUTHORISED_MESSAGE("ads.incident.sdpcloud.unauthorised.message"),
            ALARMSONE_ALARM_NOT_FOUND("ads.incident.alarmsone.alarm.notfound"),
            SDP_TEMPLATE_ERROR_MESSAGE("ads.incident.sdp.template.error.message");

            private final String message;

            ToolRelatedStatus(String message) {
                this.message = message;
            }

            public String getMessage() {
                return message;
            }
        }
    }

    /**
     * Enum holds the commonly available fields in the context of ticket of the response object.
     */
    public enum IncidentManagementClientFields {
        TICKET_LEVEL("ads.incident.ticket_level"),
        TICKET_SITE("ads.incident.ticket_site"),
        TICKET_ACCOUNT("ads.incident.ticket_account"),
        TICKET_TEMPLATE("ads.incident.ticket_template"),
        TICKET_ASSIGNED_TIME("ads.incident.ticket_assignedtime"),
        TICKET_DUEAT("ads.incident.ticket_dueat"),
        TICKET_PROJECT("ads.incident.ticket_project"),
        TICKET_TIMEZONE("ads.incident.ticket_timezone"),
        TICKET_KEY("ads.incident.ticket_key"),
        TICKET_URGENCY("ads.incident.ticket_urgency"),
        TICKET_ID("ads.incident.ticket_id"),
        TICKET_REQUEST_ID("ads.incident.ticket_request_id"),
        TICKET_NUMBER("ads.incident.ticket_number"),
        TICKET_SYS_ID("ads.incident.ticket_sys_id"),
        TICKET_ALARMID("ads.incident.ticket_alarmid"),
        TICKET_CREATED_TIME("ads.incident.ticket_createdtime"),
        TICKET_PRIORITY("ads.incident.ticket_priority"),
        TICKET_STATUS("ads.incident.ticket_status"),
        TICKET_MODE("ads.incident.ticket_mode"),
        TICKET_ASSIGNEE("ads.incident.ticket_assignee"),
        TICKET_REPORTER("ads.incident.ticket_reporter"),
        TICKET_SUBJECT("ads.incident.ticket_subject"),
        TICKET_DESCRIPTION("ads.incident.ticket_description"),
        TICKET_UPDATED_TIME("ads.incident.ticket_updatedtime"),
        TICKET_IMPACT("ads.incident.ticket_impact"),
        TICKET_SEVERITY("ads.incident.ticket_severity"),
        TICKET_APPLICATION("ads.incident.ticket_application"),
        TICKET_ENTITY_NAME("ads.incident.ticket_entityname"),
        TICKET_DELETED_ON("ads.incident.ticket_deletedon"),
        TICKET_DELETED_BY("ads.incident.ticket_deletedby"),
        TICKET_CATEGORY("ads.incident.ticket_category"),
        TICKET_TYPE("ads.incident.ticket_type"),
        TICKET_IS_ESCALATED("ads.incident.ticket_is_escalated"),
        TICKET_IS_DELETED("ads.incident.ticket_is_deleted"),
        TICKET_DEPARTMENT("ads.incident.ticket_department"),
        TICKET_GROUP("ads.incident.ticket_group");

        private final String message;

        IncidentManagementClientFields(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

}
