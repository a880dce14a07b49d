/*
 * Defines the outcomes that orchestration profile operations report. Each outcome carries a
 * numeric code, a resource bundle key for its message and a type of either success or error.
 * getStatusResponseObject turns one constant into a JSON response body, resolving the message text
 * through the bundle passed in, so the wording depends on which bundle the caller supplies.
 */
package com.calvodex.wsmfw.apf.orchestration;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import org.json.JSONObject;

public class APFOrchestrationConstants {
    /**
     * The numeric statusCode is stored separately from the enum ordinal, so clients must read the
     * field; the two do not always line up, e.g. the last constant has ordinal 27 but code 26.
     */
    public enum APFOrchestrationStatusCodeConstants {
        SAVE_PROFILE_FAILURE(0,"apf.universal_directory.orchestration.save_profile_failure","error"),
        SAVE_PROFILE_SUCCESS(1,"apf.universal_directory.orchestration.save_profile_success","success"),
        PROFILE_NAME_ALREADY_EXISTS(2,"apf.universal_directory.orchestration.profile_name_already_exists","error"),
        INVALID_PROFILE_ID(3,"apf.universal_directory.orchestration.invalid_profile_id","error"),
        PROFILE_NAME_EMPTY(4,"apf.universal_directory.orchestration.profile_name_cannot_be_empty","error"),
        PROFILE_NAME_EXCEEDS_MAX_LENGTH(5,"apf.universal_directory.orchestration.profile_name_cannot_be_greater_than_250_characters","error"),
        DESCRIPTION_EXCEEDS_MAX_LENGTH(6,"apf.universal_directory.orchestration.description_cannot_be_greater_than_250_characters","error"),
        ACTION_EXECUTED_IN_UD_EMPTY(7,"apf.universal_directory.orchestration.action_executed_in_universal_directory_cannot_be_empty","error"),
        INVALID_ACTION_EXECUTED_IN_UD(8,"apf.universal_directory.orchestration.invalid_action_executed_in_universal_directory","error"),
        ACTION_TO_BE_PERFORMED_EMPTY(8,"apf.universal_directory.orchestration.action_to_be_performed_should_be_selected","error"),
        INVALID_ACTION_TO_BE_PERFORMED(9,"apf.universal_directory.orchestration.invalid_action_to_be_performed","error"),
        INVALID_VALUES_FOR_ACTION_AND_NOTIFICATION_BLOCK_IS_ENABLED(10,"apf.universal_directory.orchestration.invalid_values_for_action_enabled_notification_enabled","error"),
        ACTION_BLOCK_AND_NOTIFICATION_BLOCK_DISABLED(11,"apf.universal_directory.orchestration.action_or_notification_should_be_enabled","error"),
        NO_DIRECTORY_SELECTED_IN_ACTION_BLOCK(12,"apf.universal_directory.orchestration.atleast_one_directory_should_be_selected","error"),
        MANAGEMENT_TEMPLATE_NOT_SELECTED(13,"apf.universal_directory.orchestration.template_has_not_been_selected","error"),
        DELETE_DISABLE_NOT_SELECTED(14,"apf.universal_directory.orchestration.delete_disable_has_not_been_selected","error"),
        NOTIFICATION_TEMPLATE_NOT_SELECTED(15,"apf.universal_directory.orchestration.notification_template_has_not_been_selected","error"),
        /**
         * Its message key is the bare name CRITERIA_ERROR rather than a dotted key, yet it is
         * still looked up in the bundle like every other key.
         */
        CRITERIA_ERROR(16,"CRITERIA_ERROR","error"),
        ENABLE_PROFILE_SUCCESS(17,"apf.universal_directory.orchestration.enable_profile_success","success"),
        ENABLE_PROFILE_FAILURE(18,"apf.universal_directory.orchestration.enable_profile_failure","error"),
        DISABLE_PROFILE_SUCCESS(19,"apf.universal_directory.orchestration.disable_profile_success","success"),
        DISABLE_PROFILE_FAILURE(20,"apf.universal_directory.orchestration.disable_profile_failure","error"),
        DELETE_PROFILE_SUCCESS(21,"apf.universal_directory.orchestration.delete_profile_success","success"),
        DELETE_PROFILE_FAILURE(22,"apf.universal_directory.orchestration.delete_profile_failure","error"),
        SAVE_PROFILE_INVALID_APP_CONFIG_ID(23,"apf.universal_directory.orchestration.save_profile_invalid_app_config_id","error"),
        SAVE_PROFILE_INVALID_MANAGEMENT_TEMPLATE_SELECTED(24,"apf.universal_directory.orchestration.save_profile_invalid_mngmt_template_selected","error"),
        SAVE_PROFILE_UNSUPPORTED_ACTION(25,"apf.universal_directory.orchestration.save_profile_unsupported_action","error"),
        SAVE_PROFILE_INVALID_NOTIFICATION_TEMPLATE_SELECTED(26,"apf.universal_directory.orchestration.save_profile_invalid_notification_template_selected","error");


        private final int orchestrationStatusCode;
        /**
         * Holds a bundle key, not display text; it is resolved only when a response object is
         * built, so the same constant can produce different text per bundle.
         */
        private final String orchestrationStatusMessage;
        private final String orchestrationStatusType;

        APFOrchestrationStatusCodeConstants(int orchestrationStatusCode, String orchestrationStatusMessage, String statusType) {
            this.orchestrationStatusCode = orchestrationStatusCode;
            this.orchestrationStatusMessage = orchestrationStatusMessage;
            this.orchestrationStatusType = statusType;
        }

        /**
         * Builds a three-key body; e.g. SAVE_PROFILE_SUCCESS gives statusCode 1, the bundle text
         * for its key as statusMessage, and statusType success. rb must be non-null because it is
         * dereferenced for every constant.
         */
        public JSONObject getStatusResponseObject(ADSResourceBundle rb){
            JSONObject responseObject = new JSONObject();
            responseObject.put("statusCode",this.orchestrationStatusCode);
            responseObject.put("statusMessage", rb.getString(orchestrationStatusMessage));
            responseObject.put("statusType",this.orchestrationStatusType);
            return responseObject;
        }
    }
}
