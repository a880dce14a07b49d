package com.calvodex.ads.fw.grc.exception;

import com.calvodex.ads.fw.common.exception.ADSErrorInterface;

import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

/**
 * Enumeration for grc related errors which implements ADSErrorInterface.
 * <p>
 * Each error contains unique error code, error message, module code, http status code and optional input error field message.
 * To add a new error status code:
 * <ul>
 *   <li>Add a new enum entry</li>
 * </ul>
 * Its is must to use this enum if service throws a custom defined exceptions.
 */
public enum GRCError implements ADSErrorInterface {

    /**
     * The entitlement does not exists
     */
    ENTITLEMENT_NOT_FOUND("00", HttpServletResponse.SC_NOT_FOUND, "ads.common.error.invalid_parameter", "ads.grc.error.detail.entitlement_not_found"),

    /**
     * The user does not have manage privilege for grc module
     */
    UNAUTHORIZED_ACCESS_TEMPLATES("02", HttpServletResponse.SC_FORBIDDEN, "ads.common.error.unauthorized_error", "ads.grc.error.detail.unauthorized_access_templates"),

    /**
     * The access template already exists
     */
    ACCESS_TEMPLATE_ALREADY_EXISTS("03", HttpServletResponse.SC_BAD_REQUEST, "ads.common.error.bad_request", "ads.grc.error.detail.access_template_already_exists"),

    /**
     * Indicates that a entitlement sync is already in progress for the same domain and entitlement type
     */
    ENTITLEMENT_SYNC_ALREADY_RUNNING("04", HttpServletResponse.SC_BAD_REQUEST, "ads.common.error.bad_request", "ads.grc.error.detail.entitlement_sync_already_running"),

    /**
     * Indicates that the provided select columns are invalid or not allowed
     */
    INVALID_SELECT_COLUMNS("05", HttpServletResponse.SC_BAD_REQUEST, "ads.common.error.bad_request", "ads.grc.error.detail.invalid_select_columns"),

    /**
     * Indicates that the provided user is invalid
     */
    INVALID_USER("06", HttpServletResponse.SC_BAD_REQUEST, "ads.common.error.bad_request", "ads.grc.error.detail.invalid_user"),

    /**
     * Indicates that the provided application is invalid
     */
    INVALID_APPLICATION("07", HttpServletResponse.SC_BAD_REQUEST, "ads.common.error.bad_request", "ads.grc.error.detail.invalid_application"),

    /**
     * Indicates that the provided entitlement is invalid
     */
    INVALID_ENTITLEMENT("08", HttpServletResponse.SC_BAD_REQUEST, "ads.common.error.bad_request", "ads.grc.error.detail.invalid_entitlement"),

    /**
     * Indicates that the provided access template is invalid
     */
    INVALID_ACCESS_TEMPLATE("09", HttpServletResponse.SC_BAD_REQUEST, "ads.common.error.bad_request", "ads.grc.error.detail.invalid_access_template"),

    /**
     *  Indicates that the provided entitlement or access template is invalid
     */
    INVALID_ENTITLEMENT_OR_ACCESS_TEMPLATE("10", HttpServletResponse.SC_BAD_REQUEST, "ads.common.error.bad_request", "ads.grc.error.detail.invalid_entitlement_or_access_template"),

    /**
     * Indicates that the provided notification template is invalid
     */
    INVALID_NOTIFICATION_TEMPLATE("11", HttpServletResponse.SC_BAD_REQUEST, "ads.common.error.bad_request", "ads.grc.error.detail.invalid_notification_template"),

    /**
     * Indicates that the expiration criteria is invalid
     */
    INVALID_EXPIRATION("12", HttpServletResponse.SC_BAD_REQUEST, "ads.common.error.bad_request", "ads.grc.error.detail.invalid_expiration"),

    /**
     * Indicates that the provided approver is invalid
     */
    INVALID_APPROVER("13", HttpServletResponse.SC_BAD_REQUEST, "ads.common.error.bad_request", "ads.grc.error.detail.invalid_approver"),

    /**
     * Indicates that the provided assigning rule is invalid
     */
    INVALID_ASSIGNING_RULE("14", HttpServletResponse.SC_BAD_REQUEST, "ads.common.error.bad_request", "ads.grc.error.detail.invalid_assigning_rule"),

    /**
     * Indicates that the access template is linked to jit policy
     */
    ACCESS_TEMPLATE_LINKED_JIT_POLICY("15", HttpServletResponse.SC_BAD_REQUEST, "ads.common.error.bad_request", "ads.grc.error.detail.access_template_linked_to_jit_policy"),

    /**
     * The user does not have manage privilege to delete access templates
     */
    UNAUTHORIZED_TO_DELETE_ACCESS_TEMPLATES("20", HttpServletResponse.SC_FORBIDDEN, "ads.common.error.unauthorized_error", "ads.grc.error.detail.unauthorized_to_delete_access_templates"),

    /**
     * The user does not have update privilege for access templates
     */
    UNAUTHORIZED_TO_UPDATE_ACCESS_TEMPLATES("21", HttpServletResponse.SC_FORBIDDEN, "ads.common.error.unauthorized_error", "ads.grc.error.detail.unauthorized_to_update_access_templates"),

    /**
     * The SOD policy already exists
     */
    SOD_POLICY_EXISTS("16", HttpServletResponse.SC_BAD_REQUEST, "ads.common.error.bad_request", "ads.grc.error.detail.sod_policy_exists"),

    /**
     * The SOD policy is invalid
     */
    INVALID_SOD_POLICY("17", HttpServletResponse.SC_BAD_REQUEST, "ads.common.error.bad_request", "ads.grc.error.detail.invalid_sod_policy"),

    /**
     * The access template is linked to SOD policy
     */
    ACCESS_TEMPLATE_LINKED_SOD_POLICY("18", HttpServletResponse.SC_BAD_REQUEST, "ads.common.error.bad_request", "ads.grc.error.detail.access_template_linked_to_sod_policy"),

    /**
     * The access template is linked to orchestration rule
     */
    ACCESS_TEMPLATE_LINKED_ORCHESTRATION("19", HttpServletResponse.SC_BAD_REQUEST, "ads.common.error.bad_request", "ads.grc.error.detail.access_template_linked_to_orchestration"),

    /**
     * Indicates that the JIT policy already exists
     */
    JIT_POLICY_EXISTS("50", HttpServletResponse.SC_CONFLICT, "ads.common.error.bad_request", "ads.grc.error.detail.jit_policy_exists"),

    /**
     * Indicates that the provided jit policy is invalid
     */
    INVALID_JIT_POLICY("51", HttpServletResponse.SC_NOT_FOUND, "ads.common.error.invalid_parameter", "ads.grc.error.detail.jit_policy_invalid"),

    /**
     * Indicates that the JIT policy is in use
     */
    JIT_POLICY_IN_USE("52", HttpServletResponse.SC_BAD_REQUEST, "ads.common.error.bad_request", "ads.grc.error.detail.jit_policy_in_use"),

    /**
     * Indicates that the provided jit policy is disabled
     */
    JIT_POLICY_DISABLED("53", HttpServletResponse.SC_BAD_REQUEST, "ads.common.error.bad_request", "ads.grc.error.detail.jit_policy_disabled"),

    /**
     * Indicates that the approver cannot self-approve the access request
     */
    JIT_POLICY_SELF_APPROVAL("54", HttpServletResponse.SC_BAD_REQUEST, "ads.common.error.bad_request", "ads.grc.error.detail.jit_policy_self_approval"),

    /**
     * Indicates that the access is already requested
     */
    ACCESS_ALREADY_REQUESTED("55", HttpServletResponse.SC_BAD_REQUEST, "ads.common.error.bad_request", "ads.grc.error.detail.access_already_requested"),

    /**
     * Indicates that the requestor justification is required
     */
    JIT_REQUESTOR_JUSTIFICATION_REQUIRED("56", HttpServletResponse.SC_BAD_REQUEST, "ads.common.error.bad_request", "ads.grc.error.detail.requestor_justification_required"),

    /**
     * Indicates that the extension of JIT request is not allowed
     */
    JIT_REQUEST_EXTENSION_NOT_ALLOWED("57", HttpServletResponse.SC_BAD_REQUEST, "ads.common.error.bad_request", "ads.grc.error.detail.jit_request_extension_not_allowed"),

    /**
     * Indicates that the access was not requested
     */
    ACCESS_NOT_REQUESTED("58", HttpServletResponse.SC_BAD_REQUEST, "ads.common.error.bad_request", "ads.grc.error.detail.access_not_requested"),

    /**
     * Indicates that the provided entitlement/access template type is invalid
     */
    INVALID_ACCESS_TYPE("59", HttpServletResponse.SC_BAD_REQUEST, "ads.common.error.bad_request", "ads.grc.error.detail.invalid_access_type"),

    /**
     * Indicates that the access request subject is required
     */
    JIT_REQUEST_SUBJECT_REQUIRED("60", HttpServletResponse.SC_BAD_REQUEST, "ads.common.error.bad_request", "ads.grc.error.detail.access_request_subject_required"),

    /**
     * Indicates that the user does not have privileges to submit an access request to the specified approval stage or access request task.
     */
    UNAUTHORIZED_WORKFLOW_ACCESS_REQUEST("61", HttpServletResponse.SC_UNAUTHORIZED, "ads.common.error.unauthorized_error", "ads.grc.error.detail.unauthorized_workflow_access_request"),

    /**
     * Indicates that the history is been purged
     */
    WORKFLOW_HISTORY_UNAVAILABLE("62", HttpServletResponse.SC_NOT_FOUND, "ads.common.error.bad_request", "ads.grc.error.detail.workflow_history_unavailable"),

    /**
     * The module is not licensed
     */
    MODULE_NOT_LICENSED("63", HttpServletResponse.SC_FORBIDDEN, "ads.common.error.forbidden", "ads.grc.error.detail.module_not_licensed");

    /*
     * Member variables
     */
    private static final String MODULE_CODE = "000201";

    /**
     * Every constant uses the four-argument constructor, so the status is always given explicitly
     * and the log level is always Level.INFO; the shorter constructors are never called by the
     * declared entries.
     */
    private final int httpStatus;
    /**
     * Holds the full error code: the six-character module code followed by the two-digit entry
     * code, so "00" becomes "00020100". Two entries sharing a suffix would produce the same full
     * code.
     */
    private final String code;
    /**
     * An i18n key rather than display text; several entries share the same title key, so the title
     * alone does not identify the error.
     */
    private final String title;
    /**
     * An i18n key giving the entry-specific detail; unlike the title it differs per entry.
     */
    private final String detailMessage;
    /**
     * Controls how callers log this error; none of the declared entries overrides the INFO
     * default.
     */
    private final Level logLevel;

    /**
     * Default constructor which Creates GRCError with given {@code code}, status code set to "SC_INTERNAL_SERVER_ERROR" and title set to "ads.common.error.internal_server_error".
     *
     * @param code The Error code to be set
     */
    GRCError(final String code) {
        // Falls back to internal-server-error title and detail keys, which then chain to status
        // 500 through the next constructor.
        this(code, "ads.common.error.internal_server_error", "ads.common.error.internal_error");
    }

    /**
     * Constructor which Creates GRCError with given {@code code}, status code set to "SC_INTERNAL_SERVER_ERROR", given title and given {@code detailMessages}.
     *
     * @param code           The Error code to be set
     * @param title          The Error title to be set
     * @param detailMessages The Error detail to be set
     */
    GRCError(final String code, final String title, final String detailMessages) {
        // Defaults the HTTP status to 500 when an entry supplies no status.
        this(code, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, title, detailMessages);
    }

    /**
     * Constructor which Creates GRCError with given {@code code}, status code {@code httpCode}, given title and given {@code detailMessages}.
     *
     * @param code           The Error code to be set
     * @param title          The Error title to be set
     * @param detailMessages The Error detail to be set
     */
    GRCError(final String code, final int httpCode, final String title, final String detailMessages) {
        // Defaults the log level to INFO, so client errors such as 400 and 404 are not logged as
        // warnings or severe.
        this(code, httpCode, title, Level.INFO, detailMessages);
    }

    /**
     * Constructor which Creates GRCError with given {@code code}, status code {@code httpCode}, given title, given log level {@code logLevel} and given {@code detailMessage}.
     *
     * @param code         The Error Code to be set
     * @param httpCode     The HTTP status to be set
     * @param title        The Error title to be set
     * @param logLevel     The log level to be set
     * @param detailMessage The error detail to be set
     */
    GRCError(final String code, final int httpCode, final String title, final Level logLevel, final String detailMessage) {
        this.httpStatus = httpCode;
        // The module code is prepended here, so enum entries must hold only their two-digit
        // suffix; including the prefix in an entry would double it.
        this.code = MODULE_CODE + code;
        this.title = title;
        this.logLevel = logLevel;
        this.detailMessage = detailMessage;
    }

    /**
     * To Get http status code
     *
     * @return The HTTP code of this enum error object
     */
    @Override
    public int getStatus() {
        // Returned as the HTTP response status; a few entries pair a bad_request title with a 404
        // or 409 status, so the status and the title are independent.
        return this.httpStatus;
    }

    /**
     * To Get error code
     *
     * @return The Error code of this enum error object
     */
    @Override
    public String getCode() {
        // Includes the module prefix, for example "000201" + "63" gives "00020163".
        return this.code;
    }

    /**
     * To Get error title
     *
     * @return The Title code of this enum error object
     */
    @Override
    public String getTitle() {
        return this.title;
    }

    /**
     * To Get Logging Level
     *
     * @return The {@link Level} of this enum error object
     */
    @Override
    public Level getLoggingLevel() {
        return this.logLevel;
    }

    /**
     * To Get error detail message
     *
     * @return The Detail Message code of this enum error object
     */
    public String getDetailMessage() {
        return this.detailMessage;
    }
}
