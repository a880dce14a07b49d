/*
 * Names the tables, numeric codes, workflow action id lists, resource bundle keys and column names
 * that the access certification classes share, such as ACCEntitlementAction. Every member is a
 * public static field with no behaviour of its own. Callers rely on matching values rather than on
 * the names, so changing a value changes which rows, actions or statuses other code selects.
 */
package com.adventnet.sym.adsm.common.server.acc;

import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.util.Arrays;
import java.util.List;

/**
 * <p>This class holds all the constants related to ACC.</p>
 *
 */

public class ACCConstants {

    /**
     * Persistence table names; ACCEntitlementAction reads the entitlement actions, inputs and
     * mapping tables by these strings.
     */
    public static String ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE     = "ADSMACCDetails";
    public static String ADSM_ACCESS_CERTIFIERS_TABLE               = "ADSMACCCertifiers";
    public static String ADSM_ACC_ENTITLEMENT_INPUTS_TABLE          = "ADSMACCEntitlementInputs";
    public static String ADSM_ACC_ENTITLEMENT_ACTIONS_TABLE         = "ADSMACCEntitlementActions";
    public static String ADSM_ACC_TO_ENTITLEMENT_TABLE              = "ADSMACCToEntitlements";
    public static String ADSM_ACC_OBJECT_DETAILS_TABLE              = "ADSMACCObjectDetails";
    public static String ADSM_ENTITLEMENT_TO_WF_ACTION_MAPPING      = "ADSMEntitlementToWFActionMapping";
    public static String ADSM_ACC_REQUESTS_HISTORY                  = "ADSMACCRequestHistory";

    /**
     * Object type codes; ACCEntitlementAction compares USER_OBJECT with the request's object type
     * using equals.
     */
    public static Integer   USER_OBJECT                             = 1;
    public static Integer   GROUP_OBJECT                            = 2;

    public static Integer   HDT_CERTIFIER                           = 1;
    public static Integer   CERTIFICATION_RULE                      = 2;

    public static Integer   ALL_OBJECT_SELECTION                    = 1;
    public static Integer   REPORT_SELECTION                        = 2;
    public static Integer   CUSTOM_SELECTION                        = 3;


    /**
     * Closing behaviour codes 1 to 3.
     */
    public static Integer   TAKE_NO_ACTION                          = 1;
    public static Integer   APPROVE_ALL_ON_CLOSING                  = 2;
    public static Integer   REVOKE_ALL_ON_CLOSING                   = 3;

    /**
     * Arrays.asList gives fixed-size lists, so callers may read or set elements but cannot add or
     * remove them.
     */
    public static List<Long>  ACC_RESULT_FLOW_ACTION_IDS                = Arrays.asList(5017l,5018l,5037l,5038l,5039l,5040l);
    /**
     * Built from WorkFlowUtil ids, so its contents follow whatever values that class defines.
     */
    public static List<Long>  REVOKE_POPUP_WF_ACTION_ID                 = Arrays.asList(WorkFlowUtil.GROUP_MEMBERSHIP_USER_ACTION_ID, WorkFlowUtil.GROUP_MEMBERSHIP_GROUP_ACTION_ID, WorkFlowUtil.M365_GROUP_MEMBERSHIP_USER_ACTION_ID, WorkFlowUtil.M365_GROUP_MEMBERSHIP_GROUP_ACTION_ID);
    public static List<Long>  O365_ACC_REVOKE_WF_ACTION_IDS             = Arrays.asList(5035l,5036l,5037l,5038l,5039l,5040l);
    /**
     * Every id here also appears in O365_ACC_REVOKE_WF_ACTION_IDS.
     */
    public static List<Long>  O365_ACC_GROUP_REVOKE_WF_ACTION_IDS       = Arrays.asList(5036l,5038l,5040l);
    /**
     * Also a subset of O365_ACC_REVOKE_WF_ACTION_IDS.
     */
    public static List<Long>  O365_ACC_MULTI_RESOURCE_OWNER_WF_ACTION_IDS             = Arrays.asList(5035l,5036l);

    /**
     * Column ids are held as strings, so membership checks must pass String values, not numbers.
     */
    public static List<String> O365_ACC_DEFAULT_VIEW_REQUEST_COLUMNS = Arrays.asList("17004", "17005", "17006");
    public static List<String> O365_GROUP_ACC_DEFAULT_VIEW_REQUEST_COLUMNS = Arrays.asList("18002", "18004", "18008");

    public static Long ACC_ACTION_ID                                = 5311L;
    public static Long ACC_RULE_ACTION_ID                           = 5312L;
    /**
     * Same text as MODULE_NAME.
     */
    public static String ACC_TASK_NAME                              = "AccessCertification";

    public static String MODULE_NAME                                = "AccessCertification";
    /**
     * Resource bundle keys, not display text; they are resolved through a bundle.
     */
    public static String DEFAULT_CAMPAIGN                           = "admp.auto.acc_default_campaign_name";
    public static String DEFAULT_ACC_RULE                           = "admp.workflow.assigningrule.default_assigning_rule_5";

    public static String CLOSING_ACTION_COMMENT                     = "admp.auto.acc.closing_action_comment";

    /**
     * Three keys whose positions 0, 1 and 2 line up with PENDING_STATUS, APPROVED_STATUS and
     * REVOKED_STATUS.
     */
    public static String[] CERTIFICATION_STATUS_TEXT                = {"admp.usermanagement.modify_single_user.mail_no_action","admp.auto.acc_wf_request_approve_action","admp.auto.acc_wf_request_revoke_action"};

    /**
     * Entitlement action ids: NTFS, M365 role and M365 app ids send ACCEntitlementAction into the
     * request monitor result flow, and the AD group id can trigger recommended actions.
     */
    public static Long AD_GRP_PERMISSION_ENTITLEMENT                = 1L;
    public static Long NTFS_PERMISSION_ENTITLEMENT                  = 2L;
    public static Long M365_ROLE_ASSIGNMENT_ENTITLEMENT             = 12L;
    public static Long M365_APP_ASSIGNMENT_ENTITLEMENT              = 13L;

    /**
     * Plain int error codes; EMPTY_ENTITLEMENT_TASK is recorded on the request when an entitlement
     * yields no applicants.
     */
    public static int EXCLUDED_GROUP_SPECIFIED                      = 13;
    public static int O365_DOMAIN_DETAILS_EMPTY                     = 29;
    public static int EMPTY_ENTITLEMENT_TASK                        = 99;

    /**
     * Certification status values; each new status row starts at PENDING_STATUS.
     */
    public static Integer PENDING_STATUS                            = 0;
    public static Integer APPROVED_STATUS                           = 1;
    public static Integer REVOKED_STATUS                            = 2;

    public static String ADSM_ACC_REQUEST_STATUS_TABLE              = "ADSMACCRequestStatus";
    public static String ADSM_ACC_REQUEST_TO_OBJECT_DETAILS_TABLE   = "ADSMACCRequestToObjectDetails";

    /**
     * Request monitor tables; REQ_MONITOR_ACC_TASK_RESULT_TABLE receives one row per applicant in
     * the request monitor flow.
     */
    public static String REQ_MONITOR_TASK_ACC_OBJECT_ID_MAP         = "ReqMonitorTaskACCObjectIDMap";
    public static String REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS     = "ReqMonitorTaskACCObjectIDDetails";
    public static String REQ_MONITOR_TASK_ACC_OBJECT_ID_INPUTS      = "ReqMonitorTaskACCObjectIDInputs";
    public static String REQ_MONITOR_ACC_TASK_RESULT_TABLE          = "ReqMonitorTaskACCResults";
    public static String REQ_MONITOR_ACC_MACRO_MAPPING              = "ReqMonitorACCTaskResultMacroMapping";

    /**
     * Used both as column names on result rows and as keys in each applicant map, so both sides
     * must keep the same spelling.
     */
    public static String RESOURCE_ID                                = "RESOURCE_ID";
    public static String OBJECT_ID                                  = "OBJECT_ID";
    public static String ENTITLEMENT_DETAILS                        = "ENTITLEMENT_DETAILS";

    public static String CERTIFICATION_STATUS                       = "CERTIFICATION_STATUS";
}
