package com.adventnet.sym.adsm.common.server.automation.orchestration;

import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationConstants;

/**
 * Action ids of the orchestration pages (the ones below the orchestration tab, 5302), the status
 * codes of template and profile changes (the same codes as the notification templates), and the
 * format of dates that macros put in requests.
 */
public final class OrchestrationConstants {

    /**
     * Holds constants only; never instantiated.
     */
    private OrchestrationConstants() {
    }

    public static final Long ORCHESTRATION_TEMPLATE_ACTION_ID = 5303L;
    public static final Long ORCHESTRATION_PROFILE_ACTION_ID = 5304L;
    /**
     * The same id as the webhook action of the admin configuration, so both pages share it.
     */
    public static final Long WEBHOOK_TEMPLATE_ACTION_ID = AdminConfigConstants.WEBHOOK_ACTION_ID;
    public static final Long CUSTOM_ACTION_ACTION_ID = 5307L;

    /**
     * Aliases of the notification codes: the same values, so a change there changes these too and
     * both kinds of template report the same outcomes.
     */
    public static final Integer EDIT_TEMPLATE_SUCCESS = NotificationConstants.EDIT_TEMPLATE_SUCCESS;
    public static final Integer EDIT_TEMPLATE_FAILURE = NotificationConstants.EDIT_TEMPLATE_FAILURE;
    public static final Integer EDIT_TEMPLATE_PARTIAL_SUCCESS = NotificationConstants.EDIT_TEMPLATE_PARTIAL_SUCCESS;
    public static final Integer CREATE_TEMPLATE_SUCCESS = NotificationConstants.CREATE_TEMPLATE_SUCCESS;
    public static final Integer CREATE_TEMPLATE_FAILURE = NotificationConstants.CREATE_TEMPLATE_FAILURE;
    public static final Integer DUPLICATE_TEMPLATE_NAME = NotificationConstants.DUPLICATE_TEMPLATE_NAME;
    public static final Integer ENABLE_PROFILE_SUCCESS = NotificationConstants.ENABLE_PROFILE_SUCCESS;
    public static final Integer ENABLE_PROFILE_FAILURE = NotificationConstants.ENABLE_PROFILE_FAILURE;
    public static final Integer DISABLE_PROFILE_SUCCESS = NotificationConstants.DISABLE_PROFILE_SUCCESS;
    public static final Integer DISABLE_PROFILE_FAILURE = NotificationConstants.DISABLE_PROFILE_FAILURE;

    /** ISO 8601 date and time, as web services and scripts take it. */
    public static final String DEFAULT_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
}
