/*
 * Holds the JSON key strings that API requests use, grouped by area into nested classes. The
 * groups cover applications; connections and credentials; and connectors with their endpoints,
 * events, actions, input parameters and retries. The validator static-imports these groups, so
 * clients must send the string values, not the constant names. For example, URL_NAME is sent as
 * endpoint_name. The outer class also keeps a few shared keys and one message.
 */
package com.calvodex.wsmfw.apf.acf.configuration;

public class APFConfigurationConstants {

    public static final String ID = "id";
    public static final String RANGE = "range";
    /**
     * A user-facing message, not a key, unlike the other constants here.
     */
    public static final String EVENT_NOT_FOUND = "No Events can be found for the given application";

    public static final class ApplicationAPIConstants {

        public static final String APF_APPLICATION = "application";
        public static final String APP_NAME = "app_name";
        /**
         * The request key is application_id, while the database criteria elsewhere use the column
         * name APP_ID.
         */
        public static final String APP_ID = "application_id";
        public static final String CAPABILITIES = "capabilities";
        public static final String CATEGORY = "category";
        public static final String APF_ENTITIES = "entities";
        public static final String ENTITY_NAME = "entity_name";
        public static final String DESCRIPTION = "description";

    }

    /**
     * Keys for authentication setup. validateCredentialRequest requires auth_type, and also
     * oauth_flow when auth_type equals OAUTH2.
     */
    public static final class ConnectionAPIConstants {

        public static final String AUTHORIZATION = "authorization";
        public static final String FIELD_NAME = "field_name";
        public static final String FIELD_DISPLAY_NAME = "display_name";
        public static final String IS_MANDATORY = "is_mandatory";
        public static final String FIELD_TYPE = "field_type";
        public static final String FIELD_SIZE = "field_size";
        public static final String AUTH_TYPE_NAME = "auth_type";
        public static final String CREDENTIAL_PROCESSOR_NAME = "processor_name";
        public static final String OAUTH_FLOW = "oauth_flow";
        /**
         * ConnectionAPIConstants and ConnectorAPIConstants both declare SCOPES with the same
         * value. Code that wildcard-imports both groups must therefore qualify SCOPES to use it.
         */
        public static final String SCOPES = "scopes";
        public static final String OAUTH_CREDENTIAL_CLIENT_ID = "oauth_credential_id";
        /**
         * validateOauthClientDetails requires both client_id and client_secret.
         */
        public static final String CLIENT_ID = "client_id";
        public static final String CLIENT_SECRET = "client_secret";
        public static final String OAUTH2_CONNECTION = "oauth2_connection";
        public static final String OAUTH2_CONNECTION_ID = "oauth2_connection_id";

    }

    public static final class ConnectorAPIConstants {

        public static final String ENDPOINTS = "endpoints";
        public static final String BASE_URL = "base_url";
        public static final String URL_NAME = "endpoint_name";
        public static final String URL_PATH = "url_path";
        public static final String SCOPES = "scopes";
        public static final String URL_KEYS = "url_keys";
        /**
         * has_payload must be present on every endpoint request, whatever its value.
         */
        public static final String IS_PAYLOAD_NEEDED = "has_payload";
        public static final String METHOD = "method";
        /**
         * An action may name its endpoint either by endpoint_name or by this id.
         */
        public static final String URL_ID = "endpoint_id";
        public static final String TIMEOUT_DURATION = "timeout_duration";


        /**
         * parameters holds an array, and each element needs param_name and param_type.
         */
        public static final String URL_PARAMS = "parameters";
        public static final String PARAM_NAME = "param_name";
        public static final String PARAM_VALUE = "param_value";
        public static final String PARAM_TYPE = "param_type";
        public static final String DATA_TYPE = "data_type";

        public static final String SUCCESS_RESPONSE_STRUCTURE = "success_structure";
        public static final String FAILURE_RESPONSE_STRUCTURE = "failure_structure";
        public static final String REQUEST_STRUCTURE = "request_structure";
        public static final String NEXT_TOKEN_REQUEST_STRUCTURE = "token_format";
        public static final String NEXT_TOKEN_RESPONSE_STRUCTURE = "token_identifier";

        public static final String EVENTS = "events";
        public static final String EVENT_ID = "event_id";
        /**
         * event_name must be unique, and this is checked both within the application and across
         * all APFEvents rows.
         */
        public static final String EVENT_NAME = "event_name";

        public static final String ACTIONS = "actions";
        public static final String ACTION_ID = "action_id";

        public static final String EXECUTION_NAME = "execution_name";
        /**
         * priority is mandatory for event actions and rejected on any other action. delay may
         * appear only on event actions.
         */
        public static final String PRIORITY = "priority";
        public static final String DELAY_DURATION = "delay";
        public static final String PARAMS_CRITERIA = "param_criteria";

        public static final String SUCCESS_OF_ENTITY_ACTION_ID = "success_of";

        public static final String FAILURE_OF_ENTITY_ACTION_ID = "failure_of";


        /**
         * validateInputParams requires these input-parameter keys: position, source_location,
         * source_param_name and destination_location.
         */
        public static final String PARAM_POSITION = "position";
        public static final String SOURCE_LOCATION = "source_location";
        public static final String SOURCE_PARAM_NAME = "source_param_name";
        public static final String DESTINATION_PARAM_NAME = "destination_param_name";
        public static final String DESTINATION_LOCATION = "destination_location";
        public static final String EVENT_INPUT_PARAM_ID = "input_param_id";

        public static final String CHECK_IS_SUCCESS = "is_success_check";
        public static final String PATTERN_TO_CHECK_IS_FAILURE = "failure_pattern";

        public static final String CHECK_IS_NULL = "is_null_check";

        public static final String RESULT_TYPE = "result_type";

        /**
         * A retry needs frequency and attempts, plus at least one of the four condition keys
         * below.
         */
        public static final String ATTEMPTS_FREQUENCY = "frequency";
        public static final String TOTAL_ATTEMPTS = "attempts";
        public static final String ERROR_CODE = "error_code";
        public static final String ERROR_STRUCTURE = "error_structure";
        public static final String EXCEPTION_TYPE = "exception_type";
        public static final String EXCEPTION_STRUCTURE = "exception_structure";

    }
}
