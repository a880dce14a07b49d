/*
 * Shared constants for push notification code: table names, column and JSON key names, two integer
 * device types, error code strings, dotted message keys and two literal JSON texts that map error
 * codes to those message keys. As interface fields, all of them are implicitly public static
 * final, so leaving out final does not make any of them assignable. A class that implements this
 * interface can use the names unqualified.
 */
package com.calvodex.ads.fw.mobile.pushnotification;

public interface PushNotificationConstants {


    /**
     * Names in the style of the ADSMobileApplications table that PNHandler queries.
     * ADSPN_MOBILE_APP_REGISTRATION holds ADSMobileRegistration, which differs from the constant
     * name, so search by value when tracing queries.
     */
    public static String ADSPN_SERVICE_PROVIDER = "ADSPNServiceProvider";
    public static String ADS_MOBILE_APPLICATIONS = "ADSMobileApplications";
    public static String ADSPN_MOBILE_APP_REGISTRATION = "ADSMobileRegistration";

    /**
     * Each value equals its constant name. MAPP_PLATFORM and MAPP_BUNDLE_ID match the columns
     * PNHandler.fetchKeys filters on, and DEVICE_TOKEN_LIMIT, THREAD_POOL_SIZE and
     * DEVICE_TOKEN_COUNT match the names getThreadLimit uses.
     */
    public static String MAPP_ID = "MAPP_ID";
    public static String MAPP_PLATFORM = "MAPP_PLATFORM";
    public static String DEVICE_TOKEN_LIMIT = "DEVICE_TOKEN_LIMIT";
    public static String THREAD_POOL_SIZE = "THREAD_POOL_SIZE";
    public static String DEVICE_TOKEN_COUNT = "DEVICE_TOKEN_COUNT";

    public static String MAPP_TOKEN = "MAPP_TOKEN";
    public static String MAPP_STATUS = "MAPP_STATUS";
    public static String MAPP_BUNDLE_ID = "MAPP_BUNDLE_ID";
    public static String LOGIN_ID = "LOGIN_ID";
    public static String DEVICE_INSTALLATION_ID = "DEVICE_INSTALLATION_ID";
    public static String MREG_TIME = "MREG_TIME";

    /**
     * PN_IMPL_CLASS and MPNS_IMPL_CLASS are distinct keys; PNHandler.fetchKeys reads and returns
     * only MPNS_IMPL_CLASS.
     */
    public static String IS_ENABLED = "IS_ENABLED";
    public static String PN_IMPL_CLASS = "PN_IMPL_CLASS";
    public static String MPNS_IMPL_CLASS = "MPNS_IMPL_CLASS";

    public static String NAME = "NAME";
    public static String DOMAINNAME = "DOMAINNAME";
    public static String DEVICE_MODEL = "DEVICE_MODEL";
    public static String DEVICE_OS_VERSION = "DEVICE_OS_VERSION";
    /**
     * Only these two members are ints; every other constant here is a String.
     */
    int ANDROID = 1;
    int IOS = 2;

    public static String LICENSE_DETAILS = "LICENSE_DETAILS";
    public static String SECRET_CODE = "SECRET_CODE";
    public static String PROVIDER_BASED_DATA = "PROVIDER_BASED_DATA";
    public static String MESSAGE_BODY = "MESSAGE_BODY";
    public static String DEVICE_COUNT = "DEVICE_COUNT";
    public static String PARAMS = "PARAMS";
    public static String CAUSE = "CAUSE";
    public static String RESPONSE = "RESPONSE";
    public static String ERROR_CODE = "ERROR_CODE";

    public static String CUSTOMER_STATUS = "CUSTOMER_STATUS";
    /**
     * ACTIVE and INACTIVE hold plain words, while DEVICE_ACTIVE_STATUS and DEVICE_INACTIVE_STATUS
     * further down hold dotted message keys.
     */
    public static String ACTIVE = "ACTIVE";
    public static String INACTIVE = "INACTIVE";
    public static String STATUS = "STATUS";
    public static String FAILURE_DEVICES = "FAILURE_DEVICES";
    public static String EXPIRED_DEVICES = "EXPIRED_DEVICES";

    /**
     * Each error code constant holds the whole text including the ERROR_CODE: prefix, the same
     * form used as keys in the JSON texts below. SERVER_REACHING_ERROR is the only one in this
     * group without that prefix.
     */
    public static String FAILURE_BLOCKED = "ERROR_CODE:70080BL";
    public static String SERVER_REACHING_ERROR = "SERVER_REACHING_ERROR";
    public static String UNIQUE_FILE_ERROR = "ERROR_CODE:71143L";
    public static String URL_ERROR = "ERROR_CODE:70070NW";
    public static String LIMIT_EXCEEDED = "ERROR_CODE:7000T";
    public static String REQUEST_EXPIRED = "ERROR_CODE:70010U";
    public static String INVALID_USER = "ERROR_CODE:70020I";
    public static String PROFILE_MISMATCH = "ERROR_CODE:70030P";
    public static String SERVER_INTERNAL_ERROR = "ERROR_CODE:70040R";
    public static String AUTHENTICATION_FAILURE = "ERROR_CODE:70050A";
    public static String ANDROID_AUTHENTICATION_ERROR = "ERROR_CODE:70060AA";
    public static String IOS_AUTHENTICATION_ERROR = "ERROR_CODE:70060AI";
    public static String CERTIFICATE_FAILURE = "ERROR_CODE:70050CF";
    public static String COMMUNICATION_FAILURE = "ERROR_CODE:70050PF";
    public static String EMPTY_LIST = "ERROR_CODE:80030NO";
    public static String NO_USER_FOR_PN = "ERROR_CODE:80050NPN";

    public static String IS_PUSH_ENABLED = "IS_PUSH_ENABLED";
    public static String DOMAIN_NAME = "DOMAIN_NAME";
    public static String ACTION_NAME = "ACTION_NAME";
    public static String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
    public static String DEVICE_CATEGORY = "DEVICE_CATEGORY";
    /**
     * The value is MAIL_SENT_TIME, not TIME, so data written with this constant appears under that
     * key.
     */
    public static String TIME = "MAIL_SENT_TIME";
    public static String DELIVERED_TIME = "DELIVERED_TIME";
    public static String TABLE_NAME = "TABLE_NAME";
    public static String QUICK_ENROLLMENT = "QUICK_ENROLLMENT";
    public static String NOTIFICATION_FROM = "NOTIFICATION_FROM";
    /**
     * Fragments for building JSON by concatenation: DQ + "A" + CQ + "x" + DQ yields "A":"x", and
     * DQ + "N" + SC + 5 yields "N":5.
     */
    public static String DQ = "\"";
    public static String CQ = "\":\"";
    public static String SC = "\":";

    /**
     * In Java source "\\n" is a backslash followed by n, so this value starts with those two
     * characters, not a newline.
     */
    public static String SERVER_REACHABLE_ERROR_MSG = "\\nads.push_notification.mpns_reaching_error";
    /**
     * These three keys are the values in NOTIFICATION_FAILURE_REPORT_MSG.
     */
    public static String CERTIFICATE_FAILURE_MSG = "ads.push_notification.push_certificate_failed";
    public static String COMMUNICATION_FAILURE_MSG = "ads.push_notification.push_communication_failed";
    public static String AUTHENTICATION_FAILURE_MSG = "ads.common.push_notification_failed";
    public static String DEVICE_ACTIVE_STATUS = "ads.push_notification.push_device_status.active";
    public static String DEVICE_INACTIVE_STATUS = "ads.push_notification.push_device_status.inactive";
    /**
     * Maps AUTHENTICATION_FAILURE, CERTIFICATE_FAILURE and COMMUNICATION_FAILURE to
     * AUTHENTICATION_FAILURE_MSG, CERTIFICATE_FAILURE_MSG and COMMUNICATION_FAILURE_MSG. The
     * literal repeats those values instead of referencing the constants, so changing any of them
     * means editing this text as well.
     */
    public static String NOTIFICATION_FAILURE_REPORT_MSG = "{\"ERROR_CODE:70050A\":\"ads.common.push_notification_failed\",\"ERROR_CODE:70050CF\":\"ads.push_notification.push_certificate_failed\",\"ERROR_CODE:70050PF\":\"ads.push_notification.push_communication_failed\"  }";

    /**
     * These two values are the top-level keys of NOTIFICATION_FAILURE_STATUS_MSG.
     */
    public static String ANDROID_PROVIDER = "ANDROID";
    public static String IOS_PROVIDER = "IOS";
    /**
     * Per-platform counterparts of the three failure message keys above; they appear as values in
     * NOTIFICATION_FAILURE_STATUS_MSG.
     */
    public static String ANDROID_AUTHENTICATION_FAILURE_STATUS_MSG = "ads.push_notification.android_authentication_failure";
    public static String ANDROID_CERTIFICATE_FAILURE_STATUS_MSG = "ads.push_notification.android_push_certificate_failed";
    public static String ANDROID_COMMUNICATION_FAILURE_STATUS_MSG = "ads.push_notification.android_server_communication_failure";
    public static String IOS_AUTHENTICATION_FAILURE_STATUS_MSG = "ads.push_notification.ios_authentication_failure";
    public static String IOS_CERTIFICATE_FAILURE_STATUS_MSG = "ads.push_notification.ios_push_certificate_failed";
    public static String IOS_COMMUNICATION_FAILURE_STATUS_MSG = "ads.push_notification.ios_server_communication_failure";
    /**
     * Maps the same three error codes as NOTIFICATION_FAILURE_REPORT_MSG, nested under ANDROID and
     * IOS, to the matching per-platform keys above. For example, IOS then ERROR_CODE:70050CF gives
     * the value of IOS_CERTIFICATE_FAILURE_STATUS_MSG. A JSON parser ignores the spaces before the
     * last brace.
     */
    public static String NOTIFICATION_FAILURE_STATUS_MSG = "{\"ANDROID\":{\"ERROR_CODE:70050A\":\"ads.push_notification.android_authentication_failure\",\"ERROR_CODE:70050CF\":\"ads.push_notification.android_push_certificate_failed\",\"ERROR_CODE:70050PF\":\"ads.push_notification.android_server_communication_failure\"},\"IOS\":{\"ERROR_CODE:70050A\":\"ads.push_notification.ios_authentication_failure\",\"ERROR_CODE:70050CF\":\"ads.push_notification.ios_push_certificate_failed\",\"ERROR_CODE:70050PF\":\"ads.push_notification.ios_server_communication_failure\"}  }";

    public static String STATUS_BLOCK = "STATUS_BLOCK";
    public static String PROVIDER_NAME = "PROVIDER_NAME";
    public static String DEVICE_TOKEN = "DEVICE_TOKEN";
    public static String SENT_TIME = "SENT_TIME";
    public static String DELIVERY_DETAILS = "DELIVERY_DETAILS";
    public static String PN_SENT_DEVICE_COUNT = "PN_SENT_DEVICE_COUNT";

    public static String INCORRECT_MSG_FORMAT = "INCORRECT_MSG_FORMAT";

    public static String SUCCESSFUL_DEVICES = "SUCCESSFUL_DEVICES";


}
