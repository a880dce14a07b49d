/*
 * Static helpers behind the request workflow: they read, close and delete request rows, report who
 * acted on a request and when, summarise business rules, schedule delayed execution, track row
 * edit actions on folder permission data, and build the per-task object history shown to
 * technicians. Most methods build a SelectQuery or Criteria, fetch a DataObject or DataSet, and
 * turn the rows into maps, Properties or JSON. Almost every method catches its own exceptions,
 * prints the stack trace and returns a default such as an empty collection, null, 0 or false.
 * Static caches hold self-request action ids, add-to-group action ids and permission data per
 * monitor task.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.HashSet;
import java.util.Iterator;
import java.io.File;
import org.apache.commons.io.FileUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import java.util.Enumeration;
import java.util.Collections;
import org.json.JSONArray;
import org.json.JSONObject;
import java.util.Properties;
import java.text.MessageFormat;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtErrorHandler;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.util.Map;
import java.util.TreeMap;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileConstants;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import java.text.Format;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import java.util.LinkedHashSet;
import java.util.TimeZone;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import java.util.Comparator;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutBulkViewHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;

/**
 * Only static members are declared, so callers use the methods directly without creating an
 * instance.
 */
public class WorkFlowUtil {
    /**
     * Log entries written here go to the logger named WFLogger, mostly at INFO level for
     * deletions, closures and history reads; failures are printed with printStackTrace instead of
     * being logged.
     */
    private static Logger out = Logger.getLogger("WFLogger");

    /**
     * Workflow status codes stored in the WORKFLOW_STATUS columns of requests and their history
     * rows. closeMultipleRequests writes CLOSED, updateWFRequestExecutionTime writes SCHEDULED,
     * getRequestRetryCount reads CREATED rows, and getRequestWorkFlowDetails drops REQUESTED rows
     * unless creation details are asked for. The multi-request history overload maps code n to the
     * label key at index n-1.
     */
    public static int WORKFLOW_STATUS_CREATED = 1;
    public static int WORKFLOW_STATUS_REVIEWED = 2;
    public static int WORKFLOW_STATUS_APPROVED = 3;
    public static int WORKFLOW_STATUS_COMMITED = 4;
    public static int WORKFLOW_STATUS_REJECTED = 5;
    public static int WORKFLOW_STATUS_CLOSED = 6;
    public static int WORKFLOW_STATUS_CANCELED = 7;
    public static int WORKFLOW_STATUS_SCHEDULED = 8;
    public static int WORKFLOW_STATUS_EXPIRED = 9;
    public static int WORKFLOW_STATUS_REQUESTED = 10;

    /**
     * Scheduler state codes for a task set, numbered 0 to 2.
     */
    public static int TASKSET_SCHEDULER_STARTED = 0;
    public static int TASKSET_SCHEDULER_YET_TO_COMMIT = 1;
    public static int TASKSET_SCHEDULER_COMMITED = 2;

    /**
     * Values of the STATUS column of a request, separate from the workflow status above.
     * closeMultipleRequests skips rows already at CLOSED, isAllowToRejectRequest lets a canceled
     * workflow through only while the request is still OPEN, and closeRequests writes the literal
     * 2, which equals CLOSED.
     */
    public static int WORKFLOW_REQUEST_STAUS_OPEN = 1;
    public static int WORKFLOW_REQUEST_STAUS_CLOSED = 2;
    public static int WORKFLOW_REQUEST_STAUS_ERROR = 3;
    public static int WORKFLOW_REQUEST_STAUS_CANCELLED = 4;
    public static int WORKFLOW_REQUEST_STAUS_EXPIRED = 5;

    /**
     * Long-typed previous-role codes: executor is 1 and approver is 2.
     */
    public static Long WORKFLOW_PRE_STAUS_EXECUTOR = 1L;
    public static Long WORKFLOW_PRE_STAUS_APPROVER = 2L;
    /**
     * Property names fetched for a workflow user; the technician list is the same with
     * EMAIL_ADDRESS added at the end.
     */
    public static final String[] WORKFLOW_USER_PROPS = {"LOGIN_ID", "NAME", "FULL_NAME", "DOMAINNAME"};
    public static final String[] WORKFLOW_TECH_PROPS = {"LOGIN_ID", "NAME", "FULL_NAME", "DOMAINNAME", "EMAIL_ADDRESS"};

    /**
     * Module names looked up by position; positions 0, 6 and 7 hold empty strings, and positions 1
     * and 8 both give USERMODIFYREQ.
     */
    public static final String[] WF_REQUEST_MODULE_NAME = {"", "USERMODIFYREQ", "GROUPMODIFYREQ", "COMPUTERMODIFYREQ", "CONTACTMODIFYREQ", "PERMMGMTREQ", "", "", "USERMODIFYREQ"};

    /**
     * Resource keys for sub category titles looked up by position; empty strings fill the
     * positions without a title, and positions 15 and 16 carry the folder permission and custom
     * management keys.
     */
    public static final String[] WORKFLOW_SUBCATAGORY_TITLES = {
        "",
        "admp.workflow.layout.createrequest.category_user_modification",
        "admp.workflow.layout.createrequest.category_group_modification",
        "admp.workflow.layout.createrequest.category_computer_management",
        "admp.workflow.layout.createrequest.category_contact_modification",
        "admp.mgmt.user_mgmt.cre_single_user.mgmtname.user_management",
        "admp.mgmt.user_mgmt.cre_single_user.mgmtname.group_management",
        "admp.mgmt.user_mgmt.cre_single_user.mgmtname.contact_management",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "admp.workflow.actions.perm_mgmt.set_folder_permission",
        "admp.orchestration.custommgmt.text"
    };

    /**
     * Resource keys for the select-category prompts by position; only positions 1 to 4 hold keys.
     */
    public static final String[] WORKFLOW_SELECT_CATAGORY_TITLES = {
        "",
        "admp.workflow.layout.createrequest.select_user_modification",
        "admp.workflow.layout.createrequest.select_group_modification",
        "admp.workflow.layout.createrequest.select_computer_modification",
        "admp.workflow.layout.createrequest.select_contact_modification",
        "",
        ""
    };

    /**
     * Sub category ids in display order; positions 2 and 3 hold 3 and 2, so the order differs from
     * the numeric order.
     */
    public static final Integer[] WORKFLOW_SUBCATAGORY_ID = {0, 1, 3, 2, 4};
    /**
     * Report ids and popup ids looked up by position; position 0 holds 0 in both arrays.
     */
    public static final Integer[] WF_CREATEREQUEST_REPORTID = {0, 15, 109, 210, 901, 8001, 15, 109, 15};
    public static final Integer[] WF_CREATEREQUEST_POPUPID = {0, 31, 32, 33, 34, 0};
    /**
     * Resource keys for the top-level categories by position 1 through 8, with an empty entry at
     * 0.
     */
    public static final String[] WORKFLOW_CATEGORY_TITLES = {"",
        "admp.workflow.create_request.category.user_mgmt",
        "admp.workflow.create_request.category.group_mgmt",
        "admp.workflow.create_request.category.computer_mgmt",
        "admp.workflow.create_request.category.contact_mgmt",
        "admp.mgmt.fileserver.sub_heading.permission_mgmt",
        "admp.deleg.hdt_deleg.cre_role.action_name.waad_bulk_mgmt",
        "admp.m365.group.management",
        "admp.orchestration.custommgmt.text"};

    /**
     * Tables used together when selecting request rows: the request, its details and the user
     * table.
     */
    public static String[] SELECT_QUERY_TABLES = {"ADSMRequests", "ADSMRequestDetails", "AaaUser"};
    public static Integer[] WF_CONFIG_ATTRIBUTES = {11006, 11007, 11011, 11012};
    public static Integer[] WF_MODIFIER_COLUMNS = {11021, 11023, 11024, 11025};
    public static Integer[] WF_MULTIVALUE_COLUMNS = {11021};

    /**
     * Workflow action ids, matching WF_ACTION_ID in the ADSMWorkFlowActions table and the
     * REQUEST_ACTION of a monitor task; methods below compare request action ids against these
     * with compareTo or equals.
     */
    public static final Long ADDTO_GROUP_ACTION_ID = 8L;
    public static final Long COMPUTER_ADDTO_GROUP_ACTION_ID = 35L;
    public static final Long COMPUTER_REMOVEFROM_GROUP_ACTION_ID = 36L;
    public static final Long GROUP_ADDTO_GROUP_ACTION_ID = 44L;
    public static final Long GROUP_REMOVEFROM_GROUP_ACTION_ID = 45L;
    public static final Long REMOVEFROM_GROUP_ACTION_ID = 9L;
    public static final Long CREATE_USER_ACTION_ID = 21L;
    public static final Long CREATE_BULK_USER_ACTION_ID = 22L;
    public static final Long MODIFY_USER_ACTION_ID = 24L;
    public static final Long DISABLE_DELETE_MAILBOX_ACTION_ID = 11L;
    public static final Long HIDE_EXCHANGE_ADDR_LIST_ACTION_ID = 12L;
    public static final Long MOVE_USER_WF_ACTION_ID = 4L;
    public static final Long DISABLE_COMPUTER_WF_ACTION_ID = 31L;
    public static final Long ENABLE_COMPUTER_WF_ACTION_ID = 32L;
    public static final Long DELETE_COMPUTER_WF_ACTION_ID = 33L;
    public static final Long MOVE_COMPUTER_WF_ACTION_ID = 34L;
    public static final Long COMPUTER_CUSTOM_SCRIPT_ACTION_ID = 37L;
    public static final Long MODIFY_MANAGED_BY_OF_COMPUTERS = 38L;
    public static final Long MOVE_GROUP_WF_ACTION_ID = 42L;
    public static final Long DELETE_GROUP_WF_ACTION_ID = 41L;
    public static final Long MODIFY_USERATTIBUTES_ACTION_ID = 23L;
    public static final Long UNLOCK_USER_ACTION_ID = 5L;
    public static final Long CUSTOM_SCRIPT_ACTION_ID = 10L;
    public static final Long CREATE_GROUP_ACTION_ID = 43L;
    public static final Long DELETE_CONTACT_ACTION_ID = 51L;
    public static final Long CREATE_CONTACT_ACTION_ID = 52L;
    public static final Long MOVE_CONTACT_ACTION_ID = 53L;
    public static final Long CONTACT_ADDTO_GROUP_ACTION_ID = 54L;
    public static final Long CONTACT_REMOVEFROM_GROUP_ACTION_ID = 55L;

    /**
     * Further action ids for folder, mailbox and O365 operations; the primitive long ones autobox
     * to Long when placed in collections or compared with Long values.
     */
    public static final Long MOVE_FOLDER_ACTION_ID = 15L;
    public static final Long DELETE_FOLDER_ACTION_ID = 16L;
    public static final Long DISABLE_LYNC_ACTION_ID = 17L;
    public static final Long CREATE_MAILBOX_ACTION_ID = 13L;
    public static final Long MODIFY_PHOTO_ACTION_ID = 14L;
    public static final Long REMOVE_O365_LICENSES_ID = 19L;
    public static final Long ASSIGN_O365_LICENSES_ID = 20L;
    public static final long UNBLOCK_O365_USER_ID = 62;
    public static final long ENABLE_MFA_ID = 63;
    public static final long DISABLE_MFA_ID = 64;
    public static final long REMOVE_FROM_ALL_O365_GROUPS_ID = 65;
    public static final long HIDE_FROM_EXCHANGE_ADDRESS_LIST_ID = 66;
    public static final long UNHIDE_FROM_EXCHANGE_ADDRESS_LIST_ID = 67;
    public static final long ENABLE_MAILBOX_ARCHIVE_ID = 71;
    public static final long DISABLE_MAILBOX_ARCHIVE_ID = 72;
    public static final Long DELETE_MICROSOFT_365_USERS_ACTION_ID = 91L;

    /**
     * O365 action id groups. getObjectHistory tests membership in O365_MGMT_ACTION_IDS through
     * Arrays.asList(...).contains, which compares Long values by equals, so literals written with
     * a lower-case l behave the same as those with L.
     */
    public static Long[] O365_GROUP_MGMT_ACTION_IDS = {86L, 87L};
    public static Long[] O365_MGMT_ACTION_IDS = {19L, 20L, 60L, 61L, 62L, 63L, 64L, 65L, 66L, 67L, 68L, 69L, 70L, 71L, 72L, 73L, 74L, 75L, 77L, 78l, 79l, 80L, 81L, 82L, 83L, 86L, 87L, 91L, 93l};
    /**
     * The same kind of action ids held as decimal strings, for comparison against string input.
     */
    public static List<String> O365_MAILBOX_MGMT_ACTION_LIST = Arrays.asList("66", "67", "68", "69", "70", "71", "72", "73", "77", "78", "79", "80", "83", "93");
    public static String[] O365_RECIPIENT_TYPE_LIST = {"UserMailbox", "DiscoveryMailbox", "SharedMailbox", "RoomMailbox", "EquipmentMailbox", "MailContact", "MailUniversalDistributionGroup", "MailUniversalSecurityGroup"};
    public static List<String> O365_MGMT_ACTIONS = Arrays.asList("19", "20", "60", "61", "62", "63", "64", "65", "66", "67", "68", "69", "70", "71", "72", "73", "74", "75", "77", "78", "79", "80", "81", "82", "83", "86", "87", "91", "92", "93", "90L");
    /**
     * Id groups used for membership tests: group membership changes, the actions listed in
     * TP_SRC_ENABLED_ACTION_IDS, group automation and actions that take no input.
     */
    public static Long[] GROUP_MGMT_ACTION_IDS = {8L, 9L, 35L, 36L, 44L, 45L, 54L, 55L};
    public static Long[] TP_SRC_ENABLED_ACTION_IDS = {1L, 2L, 3L, 4L, 5L, 6L, 8L, 9L, 10L, 11L, 12L, 13L, 14L, 15L, 16L, 17L, 18L, 19L, 20L, 21L, 23L, 24L, 25L, 41L, 42L, 43L, 44L, 45L, 56L, 57L, 61L, 62L, 63L, 64L, 65L, 66L, 67L, 68L, 69L, 70L, 71L, 72L, 73L, 74L, 75L, 76L, 77L, 78l, 79l, 80L, 81L, 82L, 83L, 86L, 87L, 89L, 91L, 92L, 93l, 5003L, 5004L, 5006L, 5007L, 5008L, 5009L};
    public static Long[] GROUP_AUTOMATION_ACTION_ID = {41L, 42L, 43L, 44L, 45L};
    public static Long[] NO_INPUT_ACTION_IDS = {1L, 2L, 3L, 5L, 12L, 16L, 17L};
    public static final Long CREATE_COMPUTERS_ACTION_ID = 40L;
    /**
     * Template-driven actions: single and bulk user creation, group, contact and computer
     * creation, and user modification, built from the named constants so the ids stay in step with
     * them.
     */
    public static Long[] TEMPLATE_ACTION_IDS = {WorkFlowUtil.CREATE_USER_ACTION_ID, WorkFlowUtil.CREATE_BULK_USER_ACTION_ID, WorkFlowUtil.CREATE_GROUP_ACTION_ID, WorkFlowUtil.CREATE_CONTACT_ACTION_ID,
        WorkFlowUtil.MODIFY_USER_ACTION_ID, WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID};

    public static final Long ENABLE_AUTO_REPLY_ID = 18L;

    /**
     * Ids for delete, disable and enable user, and for the CSV-driven NTFS permission change that
     * getInputParams exports through its own branch.
     */
    public static final Long DELETE_USER_ACTION_ID = 3L;
    public static final Long DISABLE_USER_ACTION_ID = 1L;
    public static final Long ENABLE_USER_ACTION_ID = 2L;
    public static final Long CSV_MODIFY_NTFS_PERMISSIONS_ACTION_ID = 5005L;

    /**
     * Folder permission action ids; isCVCRequest(Long) treats 5001, 5002 and 5003 as
     * permission-data requests. The set and remove arrays each pair two ids.
     */
    public static final Long SET_FOLDER_PERMISSION_ACTION_ID = 5003L;
    public static Long[] SET_FOLDER_PERMISSIONS_IDS = {5003L, 5007L};
    public static Long[] REMOVE_FOLDER_PERMISSIONS_IDS = {5004L, 5008L};

    /**
     * Object-level id groups: moves, deletions and creations; DELETE_OBJECT_ACTION_IDS is the
     * delete subset, and WFREQUEST_ACTION_IDS adds user modification to it.
     */
    public static final Long SEND_NOTIFICATION_ACTION_ID = 89L;
    public static Long[] MOVE_OBJECT_ACTION_IDS = {4L, 34L, 42L, 53L};
    public static Long[] OBJECT_ACTION_IDS = {3L, 33L, 41L, 51L, WorkFlowUtil.DELETE_MICROSOFT_365_USERS_ACTION_ID, WorkFlowUtil.CREATE_CONTACT_ACTION_ID, WorkFlowUtil.CREATE_GROUP_ACTION_ID,
        WorkFlowUtil.CREATE_USER_ACTION_ID,WorkFlowUtil.CSV_MODIFY_NTFS_PERMISSIONS_ACTION_ID, WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID};
    public static Long[] DELETE_OBJECT_ACTION_IDS = {3L, 33L, 41L, 51L};
    public static Long[] WFREQUEST_ACTION_IDS = {3L, 33L, 41L, 51L, WorkFlowUtil.MODIFY_USER_ACTION_ID};
    /**
     * Password reset action id, plus fixed ids for the create-request menu, the default workflow
     * and the two self-service approval actions that anySSPApprovalTask looks for.
     */
    public static Long PASSWORD_ACTION_ID = 6l;
    public static final Long CREATE_REQUEST_MENUID = 11L;
    public static final Integer DEFAULT_WORKFLOW_ID = 1;
    public static final Long SSP_WF_APPROVAL_PASSWORD_ACTION_ID = 4001L;
    public static final Long SSP_WF_APPROVAL_UNLOCK_USER_ACTION_ID = 4002L;

    /**
     * Permission action ids for add and remove, and id 1 for reverting permissions after
     * execution.
     */
    public static final Long ADD_FOLDER_PERMISSION_ACTION_ID = 5001L;
    public static final Long REMOVE_FOLDER_PERMISSION_ACTION_ID = 5002L;
    public static final Long REQ_EXE_REVERT_PERMISSION_ACTION_ID = 1L;

    public static final Long ACCOUNT_EXPIRES_ACTION_ID = 25L;

    /**
     * Row edit action ids for permission rows in WFRequestRowEditActions. fillFSMCVCProps picks
     * the result message by these ids, and updateRequestRowEditActions treats ids 4 and 5 as scope
     * flags: apply to every row of the same folder, or to every row of the task.
     */
    public static final Long ASSIGN_PERMISSION_TO_FOLDER = 1L;
    public static final Long ADD_TO_GROUP_HAVING_SAME_PERMISSION = 2L;
    public static final Long ADD_TO_GROUP_ASSIGN_PERMISSION_TO_GROUP = 3L;
    public static final Long APPLY_CHANGES_TO_ALL_ROWS_FOR_FOLDER = 4L;
    public static final Long APPLY_CHANGES_TO_ALL_ROWS_IN_TASK = 5L;
    public static final Long REMOVE_PERMISSION_FROM_FOLDER = 6L;
    public static final Long REMOVE_PERMISSION_FROM_FOLDER_BY_REMOVE_FROM_GROUP = 7L;
    /**
     * Sub category numbers for workflow modifications (1 to 4) and their automation counterparts
     * (11 to 14); permission management is category 5.
     */
    public static final Integer WF_SUB_CATEGORY_USER_MODIFICATION = 1;
    public static final Integer WF_SUB_CATEGORY_GROUP_MODIFICATION = 2;
    public static final Integer WF_SUB_CATEGORY_COMPUTER_MODIFICATION = 3;
    public static final Integer WF_SUB_CATEGORY_CONTACT_MODIFICATION = 4;
    public static final Integer AUTOMATION_SUB_CATEGORY_USER_MODIFICATION = 11;
    public static final Integer AUTOMATION_SUB_CATEGORY_COMPUTER_MODIFICATION = 13;
    public static final Integer AUTOMATION_SUB_CATEGORY_CONTACT_MODIFICATION = 14;
    public static final Integer AUTOMATION_SUB_CATEGORY_GROUP_MODIFICATION = 12;
    public static final Integer WF_CATEGORY_PERMISSION_MANAGEMENT = 5;
    public static final Long ADD_USER_TO_O365_GROUP = 74L;
    public static final Long ADD_GROUP_TO_O365_GROUP = 86L;
    public static final Long DELETE_O365_GROUP = 87L;
    public static final Long REMOVE_USER_FROM_O365_GROUP = 75L;
    public static final Long O365_AUTO_REPLY_ID = 73L;
    public static final Long ORCH_O365_AUTO_REPLY_ID = 9019L;
    public static final Long ENABLE_LITIGATION_HOLD_ID = 69L;
    public static final Long DISABLE_LITIGATION_HOLD_ID = 70L;
    public static final Long ENABLE_LYNC_ACTION_ID = 57L;
    public static final Long DELETE_LYNC_ACTION_ID = 56L;
    public static final Long REMOVE_GROUP_FROM_O365_GROUP = 90L;
    public static final Long MODIFY_GROUP_ACTION_ID = 46L;

    public static final Long MODIFY_USERS_BY_CSV_WITH_TEMPLATE = 26L;
    public static final Long DISABLE_DELETE_REMOTE_MAILBOX_ACTION_ID = 92L;
    public static final Long M365_MAIL_FORWARDING_ACTION_ID = 93L;

    /**
     * Cache filled on the first call to getAddToGroupActionIdsList; while it is empty, each call
     * queries again.
     */
    public static final ArrayList<Long> ADD_TO_GROUP_ACTION_IDS_LIST = new ArrayList<>();
    /**
     * Cache for getSupportedSelfActionIds; null means the ids have not been loaded yet.
     */
    private static Set<Long> WF_SELF_REQUESTER_IDS = null;
    
    public static final Long CREATE_M36_ACCOUNT_FOR_EXISTING_AD_USER = 76l;
    public static final Long MAILBOX_CONVERSION_ACTION_ID = 83l;
    public static final Long O365_MAILBOX_PROTOCOLS = 77l;
    public static final Long O365_MAILBOX_DELEGATION = 78l;
    public static final Long O365_MAILBOX_PERMISSION_CHANGE = 79l;
    public static final Long CANCEL_MEETING_ORGANISED_BY_USER = 80l;
    public static final Long REVOKE_AAD_USER_REFRESH_TOKEN = 81l;
    public static final Long REMOVE_USER_FROM_ALL_TEAMS = 82l;
    // AD group analyser action IDs
    public static final Long GROUP_MEMBERSHIP_USER_ACTION_ID = 5015L;
    public static final Long GROUP_MEMBERSHIP_GROUP_ACTION_ID = 5016L;
    public static final Long NTFS_PERMISSION_USER_ACTION_ID = 5017L;
    public static final Long NTFS_PERMISSION_GROUP_ACTION_ID = 5018L;
    public static final Long M365_GROUP_MEMBERSHIP_USER_ACTION_ID= 5035L;
    public static final Long M365_GROUP_MEMBERSHIP_GROUP_ACTION_ID =5036L;
    public static final Long M365_ROLES_USER_ACTION_ID= 5037L;
    public static final Long M365_ROLES_GROUP_ACTION_ID =5038L;
    public static final Long M365_APPLICATIONS_USER_ACTION_ID= 5039L;
    public static final Long M365_APPLICATIONS_GROUP_ACTION_ID =5040L;
    /**
     * Permission data per monitor task id, filled by getCVCDataObject and emptied by
     * updateRequestRowEditActions whenever it saves a change, so later reads reload the edited
     * rows.
     */
    public static Hashtable<Long, DataObject> cvcMgmtDataObjectCache = new Hashtable<>();
    
    /**
     * Overload for callers that do not need the creation entry; passing false drops the REQUESTED
     * row.
     */
    public static ArrayList<HashMap> getRequestWorkFlowDetails(Long requestId, Long currentLoginId) {
        return getRequestWorkFlowDetails(requestId, currentLoginId, false);
    }

    /**
     * Reads from the live history table by passing a null archive time.
     */
    public static ArrayList<HashMap> getRequestWorkFlowDetails(Long requestId, Long currentLoginId, boolean withCreationDetails) {
        return getRequestWorkFlowDetails(requestId, currentLoginId, withCreationDetails, null);
    }

    /**
     * Returns one HashMap per history row of the request, oldest first, with keys
     * workflow_modifier_id, workflow_element_id, workflow_element_name, modifier, modified_time
     * and comments. On failure the rows gathered so far are returned and the connection is still
     * closed.
     */
    public static ArrayList<HashMap> getRequestWorkFlowDetails(Long requestId, Long currentLoginId, boolean withCreationDetails, String archiveTime) {

        ArrayList<HashMap> reqWorkFlowDetails = new ArrayList<HashMap>();
        Connection conn = null;
        DataSet dataSet = null;
        try {
            String adsmRequestWorkflowDetailsTable = WFRuleConstants.ADSMRequestWorkflowDetails;
            // archived history is kept in a table suffixed with the archive time
            if (archiveTime != null) {
                // For example an archiveTime of X queries the table named by the constant with _X
                // appended; the status table joined below keeps its plain name.
                adsmRequestWorkflowDetailsTable = adsmRequestWorkflowDetailsTable + "_" + archiveTime;
            }
            SelectQuery q = new SelectQueryImpl(Table.getTable(adsmRequestWorkflowDetailsTable));
            // Joining the status table on WORKFLOW_STATUS supplies WORKFLOW_STATUS_NAME for each
            // row; the select of all columns below brings in both tables.
            q.addJoin(new Join(adsmRequestWorkflowDetailsTable, WFRuleConstants.ADSMWorkFlowStatus, new String[]{
                        "WORKFLOW_STATUS"
                    }, new String[]{
                        "WORKFLOW_STATUS"
                    }, 1));
            q.addSelectColumn(Column.getColumn(null, "*"));
            Criteria c = new Criteria(Column.getColumn(adsmRequestWorkflowDetailsTable, "REQUEST_ID"), requestId, 0);
            q.setCriteria(c);
            // The ascending sort on MODIFIED_TIME gives the list in the order the actions
            // happened.
            q.addSortColumn(new SortColumn(Column.getColumn(adsmRequestWorkflowDetailsTable, "MODIFIED_TIME"), true));
            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            dataSet = relAPI.executeQuery(q, conn);
            String comments = "";
            while (dataSet.next()) {

                HashMap map = new HashMap();

                Object wfELementId = dataSet.getValue("WORKFLOW_STATUS");
                // The status is read as Integer; REQUESTED (10) rows mark the creation and are
                // left out unless withCreationDetails is true.
                if (((Integer) wfELementId).intValue() == WORKFLOW_STATUS_REQUESTED && !withCreationDetails) {
                    continue;
                }
                Long modifierId = (Long) dataSet.getValue("MODIFIER");
                map.put("workflow_modifier_id", modifierId);
                map.put("workflow_element_id", wfELementId);
                map.put("workflow_element_name", dataSet.getValue("WORKFLOW_STATUS_NAME") != null ? dataSet.getValue("WORKFLOW_STATUS_NAME").toString() : "");

                Long loginId = (Long) dataSet.getValue("MODIFIER");
                String fullName;
                // MODIFIER_NAME is the name stored with the row; only when it is null is the name
                // looked up from the login id, which yields the unknown-user resource key if the
                // login no longer exists.
                String fullNameTemp = (String) dataSet.getValue("MODIFIER_NAME");
                if (fullNameTemp != null) {
                    fullName = String.valueOf(fullNameTemp);
                } else {
                    fullName = getFullName(loginId);
                }
                
                map.put("modifier", fullName);
                map.put("modified_time", (Long) dataSet.getValue("MODIFIED_TIME"));

                if (dataSet.getValue("COMMENTS") != null) {
                    comments = dataSet.getValue("COMMENTS").toString();
                }
                map.put("comments", comments);

                reqWorkFlowDetails.add(map);
            }

            out.log(Level.INFO, "Request History who modified at what time for requestId :" + requestId + " details :" + reqWorkFlowDetails);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the data set and connection whether the query succeeded
            // or threw.
            DBUtil.closeDataSetAndConnection(dataSet, conn);
        }
        return reqWorkFlowDetails;
    }

    /**
     * Returns the WF_ACTION_ID of every action flagged CAN_BE_SELF_ACTION, loading them once into
     * the static set. If the fetch throws before the set is created, null is returned and the next
     * call tries again; if it throws while adding, the partly filled set is kept.
     */
    public static Set<Long> getSupportedSelfActionIds() {
        if(WF_SELF_REQUESTER_IDS == null ) {
            try {
                Iterator<?> itr = CommonUtil.getPersistence().get(
                AutomationConstants.ADSMWorkFlowActions, 
                            new Criteria(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "CAN_BE_SELF_ACTION"), true, 0)).getRows(AutomationConstants.ADSMWorkFlowActions);
                WF_SELF_REQUESTER_IDS = new HashSet<Long>();
                while( itr.hasNext()) {
                    WF_SELF_REQUESTER_IDS.add((Long)((Row)itr.next()).get("WF_ACTION_ID"));
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return WF_SELF_REQUESTER_IDS;
    }

    /**
     * Answers whether currentLoginId may record workflowStatus on the request now: false when this
     * login already has a history row for the request with that status in the current retry round,
     * true otherwise, and true when the check throws.
     */
    public static boolean isAllowToModifyWorkflowStatus(Long requestId, Long currentLoginId, Integer workflowStatus){
        boolean flag = Boolean.TRUE;
        try{
            /* Check whether this login already took a workflow action on this request
               with the same workflow status in the current retry
                Params - REQUEST_ID
                       - MODIFIER
                       - WORKFLOW_STATUS / MODIFIED_STATUS
                       - RETRY_COUNT
            */
            SelectQuery query = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMRequestWorkflowDetails));
            
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "REQUEST_ID"), requestId, 0);
            criteria =  criteria.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "MODIFIER"), currentLoginId, 0));

            // Check status for selected WorkFlowStatus and Previous WorkflowStatus
            Criteria modifiedStatusCrit = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "MODIFIED_STATUS"), workflowStatus, 0);
            // A row counts if MODIFIED_STATUS equals the status, or if MODIFIED_STATUS is null and
            // WORKFLOW_STATUS equals it. For example status 3 matches a row with MODIFIED_STATUS
            // 3, or one with no MODIFIED_STATUS and WORKFLOW_STATUS 3.
            Criteria statusCrit = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "MODIFIED_STATUS"), null, 0);
            statusCrit = statusCrit.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "WORKFLOW_STATUS"), workflowStatus, 0));
            modifiedStatusCrit = modifiedStatusCrit.or(statusCrit);
            criteria = criteria.and(modifiedStatusCrit);

            //Check active retry count
            Integer requestRetryCount = getRequestRetryCount(requestId);
            criteria = criteria.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "RETRY_COUNT"), requestRetryCount, 0));                                        
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            // Any matching row means the action was already taken in this round.
            if(!dataObject.isEmpty()){
                flag = Boolean.FALSE;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Returns the largest RETRY_COUNT among the request's CREATED history rows, or 0 when there
     * are none or the query fails.
     */
    public static Integer getRequestRetryCount(Long requestId){
        Integer count = 0;
        try{
            /* Highest retry count among the created workflow entries of this request
                Params - REQUEST_ID
                       - WORKFLOW_STATUS
            */
            SelectQuery query = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMRequestWorkflowDetails));
            query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "REQ_WORKFLOW_DETAILS_ID"));
            query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "REQUEST_ID"));
            query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "WORKFLOW_STATUS"));
            query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "RETRY_COUNT"));
            Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "REQUEST_ID"), requestId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "WORKFLOW_STATUS"), WorkFlowUtil.WORKFLOW_STATUS_CREATED, 0));
            query.setCriteria(criteria);
            // The descending sort puts the highest retry count first, so the first row carries the
            // answer; rows with 0, 1 and 2 yield 2.
            query.addSortColumn(new SortColumn(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "RETRY_COUNT"), Boolean.FALSE));  
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(!dataObject.isEmpty()){
                Row row = dataObject.getFirstRow(WFRuleConstants.ADSMRequestWorkflowDetails);
                count = (Integer)row.get("RETRY_COUNT");
            }
            }catch(Exception e){
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Removes the result photo folder of each given request id under the server home; ids that
     * fail CommonUtil.isValidFileName are skipped and never become part of a path.
     */
    public static void deleteAutomationResultPhotos(String[] selectedSIDsStr) {
        try {
            String serverHome = System.getProperty("server.home");
            String photoFolder = "";
            for (String sid : selectedSIDsStr) {
                if (CommonUtil.isValidFileName(sid)) {
                    photoFolder = serverHome + "\\webapps\\adsm\\temp\\userPhotos\\automationResultPhotos\\" + sid;
                    File file = new File(photoFolder);
                    if (file.exists()) {
                        // The folder is emptied before the delete because File.delete removes only
                        // empty directories. An exception stops the loop and leaves later ids
                        // untouched.
                        FileUtils.cleanDirectory(file);
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the scheduler entries behind the given scheduled request ids, and for the close
     * operation also the request-to-schedule mapping rows. Ids without a mapping are skipped.
     * Parsing runs before the try block, so a non-numeric id throws NumberFormatException to the
     * caller before anything is deleted.
     */
    public static void deleteWFRequestSchedule(String [] selectedRequestList, String operation){
    	if(selectedRequestList != null){
    		ArrayList <Long> selectedScheduleIds = new ArrayList <Long> ();
    		ArrayList <Long> selectedRequestIds = new ArrayList <Long> ();
    		for(int i=0;i<selectedRequestList.length;i++){
    			Long scheduleId = 0l;
    			Long RequestId = 0l;
    			// An empty Hashtable comes back when the request has no mapping, which leaves both
    			// ids at 0 and excludes the request below.
    			Hashtable requestDetails = getWFReqestScheduleMapping("REQUEST_ID", Long.parseLong(selectedRequestList[i]));
    			if(requestDetails.size()>0){
    				scheduleId = (Long)requestDetails.get("SCHEDULE_ID");
    				RequestId = (Long)requestDetails.get("REQUEST_ID");
    			}
	    		if(scheduleId != 0l){
	    			selectedScheduleIds.add(scheduleId);
	    		}
	    		if(RequestId != 0l){
	    			selectedRequestIds.add(RequestId);
	    		}
    		}
    	    
    		try {
	    		// Schedule rows are removed first; the mapping rows follow only for the close
	    		// operation, so other operations keep the mapping.
	    		if(selectedScheduleIds.size() > 0){
	    			DataAccess.delete("Schedule", new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"), selectedScheduleIds.toArray(), 8 ));
	    			out.log(Level.INFO, "Deleted workflow scheduled requests from scheduleTable count "+selectedScheduleIds.size(), selectedScheduleIds);	
	    		}
	    		// The operation name is compared ignoring case, so Close and close behave alike.
	    		if(operation.equalsIgnoreCase("close")){
	    			if(selectedRequestIds.size() > 0){
	    				Criteria c = new Criteria(Column.getColumn("WFRequestScheduleMapping", "REQUEST_ID"), selectedRequestIds.toArray(), 8);
	    				CommonUtil.getPersistence().delete(c);
	    				out.log(Level.INFO, "Deleted workflow scheduled requests from WFRequestScheduleMapping Table count "+selectedScheduleIds.size(), selectedScheduleIds);	
	    			}
	    		}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }

    // Deletes the bulk object creation details of the given layout requests that are not committed
    public static void deleteBulkLayoutData(Long[] selectedRequestList){
        try {
             Table baseTable =  Table.getTable("ADSMRequests");
             SelectQuery query = new SelectQueryImpl(baseTable);
             query.addSelectColumn(Column.getColumn("FcBulkObjectCreationDetails", "OBJECT_CREATION_ID"));
             // The join chain walks request, monitor map, task set, task, CSV import result and
             // bulk creation details, so only requests whose tasks produced bulk creation rows
             // contribute ids.
             query.addJoin(new Join("ADSMRequests", "ADSMRequestsToReqMonitorMap", new String[] {"REQUEST_ID"},new String[] {"REQUEST_ID"}, 2));
             query.addJoin(new Join("ADSMRequestsToReqMonitorMap", "ADSMReqMonitorTaskSet", new String[] {"REQ_MONITOR_ID"},new String[] {"REQ_MONITOR_ID"}, 2));
             query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMReqMonitorTask", new String[] {"REQ_MONITOR_TASKSET_ID"},new String[] {"REQ_MONITOR_TASKSET_ID"}, 2));
             query.addJoin(new Join("ADSMReqMonitorTask", "ReqMonitorTaskCSVImportResult", new String[] {"REQ_MONITOR_TASK_ID"},new String[] {"REQ_MONITOR_TASK_ID"}, 2));
             query.addJoin(new Join("ReqMonitorTaskCSVImportResult", "FcBulkObjectCreationDetails", new String[] {"USER_CREATION_ID"},new String[] {"OBJECT_CREATION_ID"}, 2));
             // Limits the delete to tasks of the user, bulk user, user modification and group
             // layout actions.
             Long[] layoutWFActions = new Long[]{CREATE_USER_ACTION_ID, CREATE_BULK_USER_ACTION_ID, MODIFY_USER_ACTION_ID, CREATE_GROUP_ACTION_ID};
             Criteria criteria = new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), selectedRequestList, 8);
             // WORKFLOW_STATUS is compared with 4, the value of WORKFLOW_STATUS_COMMITED, so the
             // bulk data of committed requests is kept.
             criteria = criteria.and(new Criteria(Column.getColumn("ADSMRequests", "WORKFLOW_STATUS"), Integer.valueOf(4), 1));
             criteria = criteria.and(new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQUEST_ACTION"), layoutWFActions, 8));
             query.setCriteria(criteria);
             DataObject dataobj = CommonUtil.getPersistence().get(query);
             ArrayList objectCreationIDs = new ArrayList();
             Iterator it = dataobj.getRows("FcBulkObjectCreationDetails");
             while(it.hasNext()){
                 Row row = (Row)it.next();
                 objectCreationIDs.add((Long)row.get("OBJECT_CREATION_ID"));
             }
             out.log(Level.INFO, "objectCreationIDs to be deleted : " + objectCreationIDs);
             // Nothing is deleted when no bulk rows were found.
             if(objectCreationIDs.size() > 0){
                 Criteria crit = new Criteria(Column.getColumn("FcBulkObjectCreationDetails", "OBJECT_CREATION_ID"), objectCreationIDs.toArray(new Long[objectCreationIDs.size()]), 8);
                 CommonUtil.getPersistence().delete(crit);
             }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the request rows with the given ids, then their result photo folders. Returns TRUE
     * on success and FALSE for null input or any failure; a failure in the row delete skips the
     * photo cleanup.
     */
    public static Boolean deleteRequests(String [] selectedSIDsStr) {
        if(selectedSIDsStr != null) {
            try {
                Criteria c = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUEST_ID"), selectedSIDsStr, 8);
                CommonUtil.getPersistence().delete(c);
                deleteAutomationResultPhotos(selectedSIDsStr);
                out.log(Level.INFO, "Deleted requests count "+selectedSIDsStr.length, selectedSIDsStr);            
                return Boolean.TRUE;                
            }catch(Exception e) {
                e.printStackTrace();
                return Boolean.FALSE;                                
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Closes every given request not already closed: releases its tasks while the workflow still
     * allows rejection, marks the row closed and adds a CLOSED history row signed by loginId. All
     * changes share one timestamp and are written in two batches after the loop. Returns FALSE for
     * null input or on any failure.
     */
    public static Boolean closeMultipleRequests(Long[] requestIds, Long loginId, AdventNetResourceBundle rb) {
        if (requestIds != null) {
            try {
                Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUEST_ID"), requestIds, 8);
                DataObject dataObject = CommonUtil.getPersistence().get(WFRuleConstants.ADSMRequests, criteria);
                Iterator it = dataObject.getRows(WFRuleConstants.ADSMRequests);
                Long modifiedTime = System.currentTimeMillis();
                Long wFProcessedCount = 0l;
                DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    Long requestId = (Long) r.get("REQUEST_ID");
                    Integer status = (Integer) r.get("STATUS");
                    // Already closed requests are left alone and get no extra history row.
                    if (status == WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CLOSED ) {
                        continue;
                    } 
                    // Tasks are updated only while the workflow has not reached a committed,
                    // rejected or expired state.
                    if(isAllowToRejectRequest(requestId)) {
                        WFViewRequest wfviRequest = new WFViewRequest(requestId,rb);
                        wfviRequest.updateClosedRequestTaskStatus();
                    }
                    Integer nextWorkFlowStatus = (Integer) r.get("NEXT_WORKFLOW_STATUS");
                    // A positive next status is stored negated, e.g. 3 becomes -3; zero and
                    // negative values are kept as they are.
                    if( nextWorkFlowStatus > 0 ) {
                        nextWorkFlowStatus = -nextWorkFlowStatus;
                    }
                    // The process count is reset to 0 together with the status change.
                    r.set("WORKFLOW_PROCESS_COUNT", wFProcessedCount);
                    r.set("STATUS", new Integer(WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CLOSED));
                    r.set("MODIFIED_TIME", modifiedTime);
                    r.set("NEXT_WORKFLOW_STATUS", nextWorkFlowStatus);
                    dataObject.updateRow(r);
                    
                    Integer actionStatus = new Integer(WorkFlowUtil.WORKFLOW_STATUS_CLOSED);
                    // The history row records the closure with MODIFIED_STATUS 0, retry count 0,
                    // empty comments and the closer's full name.
                    Row newRow = new Row("ADSMRequestWorkflowDetails");
                    newRow.set("REQUEST_ID", requestId);
                    newRow.set("MODIFIER", loginId);
                    String loginName = getFullName(loginId);
                    newRow.set("MODIFIER_NAME", loginName);
                    newRow.set("WORKFLOW_STATUS", actionStatus);
                    newRow.set("MODIFIED_STATUS", new Integer(0));
                    newRow.set("MODIFIED_TIME", modifiedTime);
                    newRow.set("COMMENTS", "");
                    newRow.set("RETRY_COUNT", 0);
                    dataObj.addRow(newRow);
                }
                // Updates are written before the history rows are added; if the update throws, no
                // history row is written and FALSE is returned.
                CommonUtil.getPersistence().update(dataObject);
                CommonUtil.getPersistence().add(dataObj);
            } catch (Exception e) {
                e.printStackTrace();
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * True while the workflow status is none of COMMITED, REJECTED or EXPIRED, and a CANCELED
     * workflow qualifies only if the request STATUS is still OPEN. For example CANCELED with OPEN
     * gives true, CANCELED with CLOSED gives false, APPROVED gives true. Both lookups return null
     * for a missing request, and the equals calls then throw to the caller.
     */
    public static boolean isAllowToRejectRequest(Long requestId){
        
        Integer currentWfStausId = getWorkflowStatus(requestId);
        Integer requestStatus = getWorkflowRequestStatus(requestId);
        
        return(   !(currentWfStausId.equals(WorkFlowUtil.WORKFLOW_STATUS_COMMITED))
                && !(currentWfStausId.equals(WorkFlowUtil.WORKFLOW_STATUS_REJECTED))
                && !(currentWfStausId.equals(WorkFlowUtil.WORKFLOW_STATUS_EXPIRED))
                && (  !( currentWfStausId.equals(WorkFlowUtil.WORKFLOW_STATUS_CANCELED) )
                || ( requestStatus.equals(WorkFlowUtil.WORKFLOW_REQUEST_STAUS_OPEN))
                )
        );
    }

    /**
     * Records each removed GUID in ADSMWorkFlowResultChanges with the request, board and login,
     * then deletes the matching result rows of the request. The audit rows are added first, so a
     * failed add leaves the results intact. Returns TRUE on success, FALSE for null input or
     * failure.
     */
    public static boolean deleteSeletedGUIDInRequests(String [] selectedGuid,Long requestId,Long loginId,Long boardId) {
        if(selectedGuid != null) {
            try {
                //record the removed objects in ADSMWorkFlowResultChanges before deleting them
                DataObject dataObject = DataAccess.constructDataObject();
                for(int i=0;i<selectedGuid.length;i++){
                    Row r = new Row(WFRuleConstants.ADSMWorkFlowResultChanges);
                    r.set("REQUEST_ID",requestId);
                    r.set("BOARD_ID",boardId);
                    r.set("LOGIN_ID",loginId);
                    r.set("OBJECT_GUID",selectedGuid[i]);
                    dataObject.addRow(r);
                }
                CommonUtil.getPersistence().add(dataObject);
                
                Criteria crit = new Criteria(Column.getColumn("ADSMWorkFlowResult", "OBJECT_GUID"), selectedGuid, 8);
                crit = crit.and(new Criteria(Column.getColumn("ADSMWorkFlowResult", "REQUEST_ID"), requestId, 0));
                CommonUtil.getPersistence().delete(crit);
                out.log(Level.INFO, "Deleted requests count "+selectedGuid.length, selectedGuid);
                return Boolean.TRUE;
            } catch(Exception e) {
                e.printStackTrace();
                return Boolean.FALSE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * The id is matched against the REQUESTER column, together with the manual request modes.
     */
    public static void deleteManualRequest(long requestId){
    	deleteRequests(requestId, getManualRequestArray());
    }

    /**
     * Removes requests whose REQUESTER equals the id and whose mode is the robo mode;
     * deleteRoboRequesterForLoginId passes a schedule id here.
     */
    public static void deleteAutoRequest(long requestId){
    	deleteRequests(requestId, getAutoRequestArray());
    }

    /**
     * Shared delete: REQUESTER equal to requesterId and REQUEST_MODE among requestModes.
     */
    private static void deleteRequests(Long requesterId, Long[] requestModes){
    	try {
    		Criteria crit = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUESTER"), requesterId, 0);
    		crit =  crit.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUEST_MODE"), requestModes, 8));
            CommonUtil.getPersistence().delete(crit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes manual-mode requests raised by any of the given requester ids, which arrive as
     * strings.
     */
    public static void deleteManualRequests(String [] requesterId) {
        try {
            Criteria crit = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUESTER"), requesterId, 8);
            crit = crit.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUEST_MODE"), WorkFlowUtil.getManualRequestArray(), 8));
            CommonUtil.getPersistence().delete(crit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Removes the manual request data of a domain in two steps, each in its own try block so a
	 * failure in the first still lets the second run: the mapping rows of the domain's manual
	 * requests, then the manual request rows themselves.
	 */
	public static void deleteRequestAssociatedForDomain(String domainName) {
		try {
			ArrayList<Long> manualRaisedIdList = new ArrayList<Long>();
			out.log(Level.INFO, "Going to delete the WFManual Request details which created by the domainName " + domainName);
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMManualRequests"));
			// The join lets one query read the manual requests of the domain; only their
			// MANUAL_REQ_ID values are used afterwards.
			query.addJoin(new Join("ADSMManualRequests", "ManualRaisedToReqMonitorMap", new String[] { "MANUAL_REQ_ID" }, new String[] { "MANUAL_REQ_ID" }, 1));
			Criteria criteria = new Criteria(Column.getColumn("ADSMManualRequests", "DOMAIN_NAME"), domainName, 0);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			try {
				DataObject dataObj = CommonUtil.getPersistence().get(query);
				Iterator iterator = dataObj.getRows("ADSMManualRequests");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					manualRaisedIdList.add((Long) row.get("MANUAL_REQ_ID"));
				}
				out.log(Level.INFO, "Delete the WFRequest and its associated request details " + manualRaisedIdList);
				// The mapping rows are deleted before the manual requests they point to.
				CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ManualRaisedToRequestMap", "MANUAL_REQ_ID"), manualRaisedIdList.toArray(), 8));
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				out.log(Level.INFO, "Delete the Automations which are created by the given loginds ");
				Criteria crit = new Criteria(Column.getColumn("ADSMManualRequests", "DOMAIN_NAME"), domainName, 0);
				CommonUtil.getPersistence().delete(crit);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * For each scheduled request created by one of the logins, deletes its robo requester and then
	 * the auto requests recorded with that schedule id as requester.
	 */
	public static void deleteRoboRequesterForLoginId(String[] loginId){
		try{
			Criteria loginIdCriteria = new Criteria(Column.getColumn("ADSMScheduledRequests","CREATED_BY"),loginId, 8);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMScheduledRequests", loginIdCriteria);
			if(!dataObject.isEmpty()){
				 Iterator iterator = dataObject.getRows("ADSMScheduledRequests");
				 while (iterator.hasNext()) {
						Row row = (Row) iterator.next();
						Long scheduleId = (Long) row.get("SCHEDULE_ID");
						ScheduledMgmtUtil.deleteRoboRequester(scheduleId);
						deleteAutoRequest(scheduleId);
					}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}	

    /**
     * Sets STATUS to 2, the closed request status, on the selected requests through
     * DataObject.set. Unlike closeMultipleRequests it writes no history row and leaves the
     * workflow status unchanged.
     */
    public static void closeRequests(String [] selectedSIDsStr) {
        if(selectedSIDsStr != null) {
            try {
                Criteria c = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUEST_ID"), selectedSIDsStr, 8);
                DataObject d = CommonUtil.getPersistence().get(WFRuleConstants.ADSMRequests, c);
                d.set(WFRuleConstants.ADSMRequests, "STATUS", new Integer(2));
                CommonUtil.getPersistence().update(d);
                out.log(Level.INFO, "Closed requests count "+selectedSIDsStr.length, selectedSIDsStr);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves the request's sub category, then that sub category's DETAILS_TABLE.
     */
    public static String getDetailsTableName(Long requestId){
        String detailsTableName = "";
        try{
            Integer subcategory = getSubCategoryForRequest(requestId);
            detailsTableName = getDetailsTableName(subcategory);
            
        }catch(Exception e){
            e.printStackTrace();
        }
        return detailsTableName;
    }

	/**
	 * Reads DETAILS_TABLE of the sub category; the initial empty string is returned when the
	 * lookup throws.
	 */
	public static String getDetailsTableName(Integer subcategoryId){
		String detailsTableName = "";
		try{
			DataObject dataObj =DataAccess.get(WFRuleConstants.ADSMRequestSubCategory, new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestSubCategory, "SUB_CATEGORY"), subcategoryId, QueryConstants.EQUAL));
			detailsTableName = (String)dataObj.getFirstValue(WFRuleConstants.ADSMRequestSubCategory,"DETAILS_TABLE");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return detailsTableName;
	}

	/**
	 * Returns REQUEST_MODE of the request, or -1 if the lookup throws.
	 */
	public static Long getWorkFlowType(Long requestId){
		Long requestMode = -1L;
		try
		{
			DataObject dataObj = DataAccess.get(WFRuleConstants.ADSMRequests, new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUEST_ID"), requestId, QueryConstants.EQUAL));
			requestMode = (Long)dataObj.getFirstValue(WFRuleConstants.ADSMRequests,"REQUEST_MODE");

		}
		catch(Exception e){
			e.printStackTrace();
		}
		return requestMode;

	}

	/**
	 * Returns SUB_CATEGORY from the request details row, or null if the lookup throws.
	 */
	public static Integer getSubCategoryForRequest(Long requestId){
		Integer subcategory = null;
		try
		{
			DataObject dataObj =DataAccess.get(WFRuleConstants.ADSMRequestDetails, new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestDetails, "REQUEST_ID"), requestId, QueryConstants.EQUAL));
			subcategory = (Integer)dataObj.getFirstValue(WFRuleConstants.ADSMRequestDetails,"SUB_CATEGORY");

		}
		catch(Exception e){
			e.printStackTrace();

		}
		return subcategory;

	}

	/**
	 * Returns the whole details row so callers can read several columns from one fetch; null if
	 * the lookup throws.
	 */
	public static Row getWFRequestDetailsRow(Long requestId) {
		Row row = null;
		try
		{
			DataObject dataObj =DataAccess.get(WFRuleConstants.ADSMRequestDetails, new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestDetails, "REQUEST_ID"), requestId, QueryConstants.EQUAL));
			row = dataObj.getRow("ADSMRequestDetails");

		}
		catch(Exception e){
			e.printStackTrace();

		}
		return row;

	}

	/**
	 * Same lookup as getSubCategoryForRequest, reading CATEGORY instead.
	 */
	public static Integer getCategoryForRequest(Long requestId){
		Integer category = null;
		try
		{
			DataObject dataObj =DataAccess.get(WFRuleConstants.ADSMRequestDetails, new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestDetails, "REQUEST_ID"), requestId, QueryConstants.EQUAL));
			category = (Integer)dataObj.getFirstValue(WFRuleConstants.ADSMRequestDetails,"CATEGORY");

		}
		catch(Exception e){
			e.printStackTrace();
		}
		return category;

	}

	/**
	 * Returns the first ATTRIB_ID configured for the request's sub category in
	 * ADSMViewRequestAttributes, or 0 when none is configured.
	 */
	public static Integer getDefaultSortColumnId(Long requestId){
		Integer defaultAttribId = 0;
		try
		{
			Integer subcategory = getSubCategoryForRequest(requestId);
			DataObject dataObj = DataAccess.get(WFRuleConstants.ADSMViewRequestAttributes, new Criteria(Column.getColumn(WFRuleConstants.ADSMViewRequestAttributes, "SUB_CATEGORY"), subcategory, QueryConstants.EQUAL));
			if(!dataObj.isEmpty()){
				defaultAttribId = (Integer)dataObj.getFirstValue(WFRuleConstants.ADSMViewRequestAttributes ,"ATTRIB_ID");
			}
		} 
		catch(Exception e){
			e.printStackTrace();
		}
		return defaultAttribId;
	}

	/**
	 * Returns the sortable attribute of the report with the lowest PRIORITY_ID, or 0 when the
	 * report has none. The inner join with the attribute details table supplies the IS_SORT flag.
	 */
	public static Integer getModifiedSortColumnId(Integer reportId){
		Integer defaultAttribId = 0;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMModifiedColumns"));
			query.addSelectColumn(Column.getColumn(null,"*"));
			query.addJoin(new Join("ADSMModifiedColumns",WFRuleConstants.ADSMAttributeDetails,new String[] {"ATTRIB_ID"},new String[]{"ATTRIB_ID"},Join.INNER_JOIN));
			Criteria crit = new Criteria(Column.getColumn("ADSMModifiedColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "IS_SORT"), Boolean.TRUE,QueryConstants.EQUAL));
			query.setCriteria(crit);
			SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMModifiedColumns", "PRIORITY_ID"),Boolean.TRUE);
			query.addSortColumn(sortcolumn);
			DataObject dataObj = DataAccess.get(query);
			if(!dataObj.isEmpty()){
				defaultAttribId = (Integer)dataObj.getFirstValue("ADSMModifiedColumns" ,"ATTRIB_ID");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return defaultAttribId;
	}

	/**
	 * Lists actions as maps of name, id, category and sub category, ordered by DISPLAY_PRIORITY.
	 * Either filter may be null; with both null the criteria stays null and every action is
	 * returned.
	 */
	public static ArrayList<HashMap> getRequestTypes(Integer category,Integer subCategory){
		ArrayList<HashMap> requestTypes = new ArrayList<HashMap>();
		Criteria crit = null;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable(AutomationConstants.ADSMWorkFlowActions));
			if(category!=null){
				crit = new Criteria(Column.getColumn(AutomationConstants.ADSMWorkFlowActions,"CATEGORY"),category ,QueryConstants.EQUAL);
			}
			if(subCategory!=null){
				if(crit==null){
					crit = new Criteria(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "SUB_CATEGORY"), subCategory, QueryConstants.EQUAL);
				}
				else
					crit = crit.and(new Criteria(Column.getColumn(AutomationConstants.ADSMWorkFlowActions,"SUB_CATEGORY"),subCategory ,QueryConstants.EQUAL));
			}
			query.addSelectColumn(Column.getColumn(null,"*"));
			query.setCriteria(crit);
			query.addSortColumn(new SortColumn(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "DISPLAY_PRIORITY"), true));
			DataObject dataObj = DataAccess.get(query);
			Iterator it = dataObj.getRows(AutomationConstants.ADSMWorkFlowActions);
			while(it.hasNext()){
				Row r = (Row)it.next();
				HashMap hash = new HashMap();
				hash.put("WF_ACTION_NAME", r.get("WF_ACTION_NAME"));
				hash.put("WF_ACTION_ID", r.get("WF_ACTION_ID"));
				hash.put("CATEGORY", r.get("CATEGORY"));
				hash.put("SUB_CATEGORY", r.get("SUB_CATEGORY"));
				requestTypes.add(hash);
			}
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return requestTypes;
	}

	/**
	 * Same listing keyed ACTION_NAME and ACTION_ID, filtered only by sub category and without a
	 * sort.
	 */
	public static ArrayList<HashMap> getRequestTypes(Integer subCategory){
		ArrayList<HashMap> requestTypes = new ArrayList<HashMap>();
		Criteria crit = null;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable(AutomationConstants.ADSMWorkFlowActions));
			if(subCategory!=null){
					crit = new Criteria(Column.getColumn(AutomationConstants.ADSMWorkFlowActions,"SUB_CATEGORY"),subCategory ,QueryConstants.EQUAL);
			}
			query.addSelectColumn(Column.getColumn(null,"*"));
			query.setCriteria(crit);
			DataObject dataObj = DataAccess.get(query);
			Iterator it = dataObj.getRows(AutomationConstants.ADSMWorkFlowActions);
			while(it.hasNext()){
				Row r = (Row)it.next();
				HashMap hash = new HashMap();
				hash.put("ACTION_NAME", r.get("WF_ACTION_NAME"));
				hash.put("ACTION_ID", r.get("WF_ACTION_ID"));
				requestTypes.add(hash);
			}
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return requestTypes;
	}

	/**
	 * Returns only the action ids for the optional category and sub category filters.
	 */
	public static ArrayList<Long> getAllRequestTypes(Integer category,Integer subCategory){
		ArrayList<Long> requestTypes = new ArrayList<Long>();
		Criteria crit = null;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable(AutomationConstants.ADSMWorkFlowActions));
			if(category!=null){
				crit = new Criteria(Column.getColumn(AutomationConstants.ADSMWorkFlowActions,"CATEGORY"),category ,QueryConstants.EQUAL);
			}
			if(subCategory!=null){
				if(crit==null){
					crit = new Criteria(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "SUB_CATEGORY"), subCategory, QueryConstants.EQUAL);
				}
				else
					crit = crit.and(new Criteria(Column.getColumn(AutomationConstants.ADSMWorkFlowActions,"SUB_CATEGORY"),subCategory ,QueryConstants.EQUAL));
			}
			query.addSelectColumn(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "WF_ACTION_ID"));
			query.setCriteria(crit);
			DataObject dataObj = DataAccess.get(query);
			Iterator it = dataObj.getRows(AutomationConstants.ADSMWorkFlowActions);
			while(it.hasNext()){
				Row r = (Row)it.next();
				requestTypes.add((Long)r.get("WF_ACTION_ID"));
			}

		}
		catch(Exception e){
			e.printStackTrace();
		}
		return requestTypes;
	}

	/**
	 * Lists sub categories 1 to 7 and 15 with their names and category.
	 */
	public static ArrayList<HashMap> getRequestSubCategoryDetails(){
		ArrayList<HashMap> subCategoryList = new ArrayList<HashMap>();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequestSubCategory"));
			query.addSelectColumn(Column.getColumn(null,"*"));
			query.setCriteria(new Criteria(Column.getColumn("ADSMRequestSubCategory" ,"SUB_CATEGORY"),new Integer [] {Integer.valueOf(1),Integer.valueOf(2),Integer.valueOf(3),Integer.valueOf(4),Integer.valueOf(5),Integer.valueOf(6),Integer.valueOf(7),Integer.valueOf(15)},QueryConstants.IN));
			DataObject dataObj = DataAccess.get(query);
			Iterator it = dataObj.getRows("ADSMRequestSubCategory");
			while(it.hasNext()){
				Row r = (Row)it.next();
				HashMap hash = new HashMap();
				hash.put("SUB_CATEGORY", r.get("SUB_CATEGORY"));
				hash.put("SUB_CATEGORY_NAME", r.get("SUB_CATEGORY_NAME"));
				hash.put("CATEGORY", r.get("CATEGORY"));
				hash.put("SUB_CATEGORY", r.get("SUB_CATEGORY"));
				subCategoryList.add(hash);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return subCategoryList;
	}

	/**
	 * Maps each listed sub category to its request types, running one getRequestTypes query per
	 * sub category.
	 */
	public static Hashtable getSubCategoryTypeMap(){
		Hashtable categoryTypeMap =  new Hashtable();
		ArrayList<HashMap> subCategoryList = getRequestSubCategoryDetails();
		try{
			for(HashMap hashMap : subCategoryList){
				Integer subCategory = (Integer)hashMap.get("SUB_CATEGORY");
				Integer category = (Integer)hashMap.get("CATEGORY");
				categoryTypeMap.put(hashMap.get("SUB_CATEGORY"), getRequestTypes(category,subCategory));
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return categoryTypeMap;
	}

	/**
	 * Returns the workflow element ids configured for the business rule of workflow wFid, skipping
	 * null ids; the Integer id is widened to Long for WFRuleHandler.
	 */
	public static ArrayList getAllWFelements(Integer wFid){
		ArrayList availableWFelementsList = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("WFRuleOrderDetails"));
			query.addSelectColumn(Column.getColumn("WFRuleOrderDetails", "WF_ELEMENT_ID"));
			Criteria cri = new Criteria(Column.getColumn("WFRuleOrderDetails", "BUSINESS_RULE_ID"), WFRuleHandler.getBusinessRuleId(Long.valueOf(wFid.intValue())), QueryConstants.EQUAL);
			query.setCriteria(cri);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(query, connection);
			while(dataSet.next()){
				if(dataSet.getValue("WF_ELEMENT_ID") != null){
					Integer wFelementId = (Integer)dataSet.getValue("WF_ELEMENT_ID");
					availableWFelementsList.add(wFelementId);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			// Returning from the catch still runs the finally block, so the connection is closed
			// on both paths.
			return availableWFelementsList;
		}
		finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return availableWFelementsList;
	}

	/**
	 * Returns the board row for the tab id as produced by CommonUtil.getList, or an empty list on
	 * failure.
	 */
	public static ArrayList getBoardDetails(Integer tabid){
		ArrayList list = new ArrayList();
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSMBoards", "BOARD_ID"), tabid, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("ADSMBoards", criteria);
			list = CommonUtil.getList(obj, "ADSMBoards");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Deletes the naming attribute rows whose USER_INDEX equals the given id.
	 */
	public static void deleteUserCreationRequest(Long userRequestID){
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"), userRequestID, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(criteria);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns WORKFLOW_STATUS of the request, or null when the request is missing or the lookup
	 * throws.
	 */
	public static Integer getWorkflowStatus(Long requestId){
		Integer wfStatusId = null;
		try
		{
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMRequests", new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, QueryConstants.EQUAL));
			Row row = dataObj.getFirstRow("ADSMRequests");
			wfStatusId = (Integer)row.get("WORKFLOW_STATUS");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return wfStatusId;
	}

	/**
	 * Returns the request STATUS column, one of the open, closed, error, cancelled or expired
	 * codes, or null on failure.
	 */
	public static Integer getWorkflowRequestStatus(Long requestId){
		Integer wfStatusId = null;
		try
		{
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMRequests", new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, QueryConstants.EQUAL));
			Row row = dataObj.getFirstRow("ADSMRequests");
			wfStatusId = (Integer)row.get("STATUS");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return wfStatusId;
	}

	/**
	 * Returns the workflow status only for requests that follow the request monitor flow;
	 * otherwise null.
	 */
	public static Integer getReqMonitorFollowedWFStatus(Long requestId){
		Integer wfStatusId = null;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("ADSMRequests", "IS_REQ_MONITOR_FOLLOWED"), Boolean.TRUE, QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMRequests", crit);
			if(dataObj != null && !dataObj.isEmpty()){
				Row row = dataObj.getFirstRow("ADSMRequests");
				wfStatusId = (Integer)row.get("WORKFLOW_STATUS");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return wfStatusId;
	}

	/**
	 * A missing row or a null flag throws inside the try and is caught, so the result is false in
	 * those cases.
	 */
	public static Boolean isReqMonitorFollow(Long requestId){
		boolean isReqMonitorFollow = false;
		try
		{
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMRequests", new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, QueryConstants.EQUAL));
			Row row = dataObj.getFirstRow("ADSMRequests");
			isReqMonitorFollow = (Boolean)row.get("IS_REQ_MONITOR_FOLLOWED");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return isReqMonitorFollow;
	}

	/**
	 * Loads the removal history of a monitor task, newest first, with the removed GUIDs, modified
	 * object indexes and additional execution changes left-joined in. Macro-assigned technicians
	 * other than admin see only their own entries and, when object history is available for the
	 * macro, entries for objects assigned to them. Returns null on failure.
	 */
	public static DataObject getObjectHistoryDO(Long taskDetailsId, boolean isMacroBasedTechnician, Long loginId){
		DataObject dataObj = null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ReqMonitorTaskRemovedGUIDMap"));
			sq.addJoin(new Join("ReqMonitorTaskRemovedGUIDMap", "ReqMonitorTaskRemovedGUID", new String[]{"REMOVED_GUID_MAP_ID"}, new String[]{"REMOVED_GUID_MAP_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("ReqMonitorTaskRemovedGUIDMap", "CVCReqModifiedObjIndex", new String[]{"REMOVED_GUID_MAP_ID"}, new String[]{"REMOVED_GUID_MAP_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("CVCReqModifiedObjIndex", "ReqAddExeActionModDetails", new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			sq.addSortColumn(new SortColumn("ReqMonitorTaskRemovedGUIDMap", "DELETED_TIME", false));
			Criteria cri = new Criteria(Column.getColumn("ReqMonitorTaskRemovedGUIDMap", "REQ_MONITOR_TASK_ID"), taskDetailsId, QueryConstants.EQUAL);
			// Non-admin macro based technicians only see their own entries, plus the objects assigned to them
			if(isMacroBasedTechnician && !loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
				Long requestId = WFAssigneeMacroUtil.getRequestIdFromReqMonitorTaskId(taskDetailsId);
				Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
				String macro = (String)macroHash.get("MACRO");
				Criteria macroCrit = new Criteria(Column.getColumn("ReqMonitorTaskRemovedGUIDMap", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
				if(WFAssigneeMacroHandler.isObjectHistoryAvailable(macro, requestId)){
					// This join is added only here because the OR condition below filters on the
					// modified object index table.
					sq.addJoin(new Join("ReqMonitorTaskRemovedGUIDMap", "ReqMonitorTaskModifiedObjIndex", new String[]{"REMOVED_GUID_MAP_ID"}, new String[]{"REMOVED_GUID_MAP_ID"}, Join.LEFT_JOIN));
					Hashtable objectHash = WFAssigneeMacroHandler.getObjectsForTechnician(macro, requestId, loginId);
					Set keys = objectHash.keySet();
					ArrayList objectindexids = new ArrayList();
					objectindexids.addAll(keys);
					// Keys are used as USER_INDEX values only when the first one is a Long; any
					// other key type leaves the filter at the technician's own entries.
					if(objectindexids.size() > 0 && objectindexids.get(0) instanceof Long){
						macroCrit = macroCrit.or(new Criteria(Column.getColumn("ReqMonitorTaskModifiedObjIndex", "USER_INDEX"), objectindexids.toArray(), QueryConstants.IN));
					}
				}
				cri = cri.and(macroCrit);
			}
			sq.setCriteria(cri);
			dataObj = CommonUtil.getPersistence().get(sq);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return dataObj;
	}

	/**
	 * Loads the removal history of a permission-data task, newest first, with edit action changes,
	 * removed rows and additional execution changes left-joined. No technician filtering is
	 * applied.
	 */
	public static DataObject getObjectHistoryDOForCVCRequest(Long taskDetailsId){
		DataObject dataObj = null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ReqMonitorTaskRemovedGUIDMap"));
			sq.addJoin(new Join("ReqMonitorTaskRemovedGUIDMap", "CVCReqModifiedObjIndex", new String[]{"REMOVED_GUID_MAP_ID"}, new String[]{"REMOVED_GUID_MAP_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("CVCReqModifiedObjIndex", "CVCReqEditActionModifiedDetail", new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("CVCReqModifiedObjIndex", "CVCReqRemovedObjDetails", new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("CVCReqModifiedObjIndex", "ReqAddExeActionModDetails", new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			sq.addSortColumn(new SortColumn("ReqMonitorTaskRemovedGUIDMap", "DELETED_TIME", false));
			Criteria cri = new Criteria(Column.getColumn("ReqMonitorTaskRemovedGUIDMap", "REQ_MONITOR_TASK_ID"), taskDetailsId, QueryConstants.EQUAL);
			sq.setCriteria(cri);
			dataObj = CommonUtil.getPersistence().get(sq);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return dataObj;
	}

    /**
     * Loads the modification history of CSV import tasks, newest modification first, joining field
     * changes, template changes and removed object details. The same macro technician filter as
     * getObjectHistoryDO applies. Criteria, columns and joins are all set before the query runs,
     * so their order here does not matter.
     */
    public static DataObject getObjectHistoryDOForCSVImportActionType(Long taskDetailsId, boolean isMacroBasedTechnician, Long loginId) {
        DataObject dataObj = null;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ReqMonitorTaskRemovedGUIDMap"));
            Criteria cri = new Criteria(Column.getColumn("ReqMonitorTaskRemovedGUIDMap", "REQ_MONITOR_TASK_ID"), taskDetailsId, 0);
            if(isMacroBasedTechnician && !loginId.equals(com.adventnet.sym.adsm.common.server.util.CommonUtil.ADMIN_LOGIN_ID)) //This is check macro based technician have the task's objects.
            {
               Long requestId = com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil.getRequestIdFromReqMonitorTaskId(taskDetailsId);
              Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
              String macro = (String) macroHash.get("MACRO");
              Criteria macroCrit = new Criteria(Column.getColumn("ReqMonitorTaskRemovedGUIDMap", "LOGIN_ID"), loginId, 0);
              if(WFAssigneeMacroHandler.isObjectHistoryAvailable(macro, requestId))
              {
                  Hashtable objectHash = WFAssigneeMacroHandler.getObjectsForTechnician(macro, requestId, loginId);
                  Set keys = objectHash.keySet();
                  ArrayList objectindexids = new ArrayList();
                 
                  objectindexids.addAll(keys); //Assign all keys
                   if (objectindexids.size() > 0 && objectindexids.get(0) instanceof Long) // objectindexids always a list of elements. So, the check is implemented here with 0th indexelement
                      {
                         macroCrit = macroCrit.or( new Criteria(Column.getColumn("ReqMonitorTaskModifiedObjIndex", "USER_INDEX"), objectindexids.toArray(), 8));

                       }
              }
              cri = cri.and(macroCrit);
            }
            
            sq.setCriteria(cri);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            sq.addSortColumn(new SortColumn(Column.getColumn("ReqMonitorTaskModifiedObjIndex", "MODIFIED_TIME"), false));
            sq.addJoin(new Join("ReqMonitorTaskRemovedGUIDMap", "ReqMonitorTaskModifiedObjIndex", new String[]{"REMOVED_GUID_MAP_ID"}, new String[]{"REMOVED_GUID_MAP_ID"}, 1));
            sq.addJoin(new Join("ReqMonitorTaskModifiedObjIndex", "ReqMonitorTaskModifidObjDetail", new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, 1));
            sq.addJoin(new Join("ReqMonitorTaskModifiedObjIndex", "ReqMonintorTaskTemplateDetails", new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, 1));
            sq.addJoin(new Join("ReqMonitorTaskModifiedObjIndex", "ReqMonitorTaskRemovedObjDetail", new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, 1));
            dataObj = (DataObject) CommonUtil.getPersistence().get(sq);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObj;
    }

    /**
     * Returns FULL_NAME for the login through the cached persistence; when no user row exists the
     * result is the resource key for an unknown user, which callers translate with rb.getString.
     */
    public static String getFullName(Long loginId){
        String fullName = "admp.workflow.viewrequest.common.text.unknown";
        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
                sq.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
                sq.addSelectColumn(Column.getColumn(null, "*"));
                Criteria cri = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0);
                sq.setCriteria(cri);
                DataObject dataObj = CommonUtil.getCachedPersistence().get(sq);
                if (!dataObj.isEmpty()) {
                    fullName = (String)dataObj.getFirstValue("AaaUser", "FULL_NAME");
                }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return fullName;
    }

    /**
     * Refreshes the request's task details, then reports whether any task is one of the two
     * self-service approval actions. Returns false when none is found or the scan throws.
     */
    public static boolean anySSPApprovalTask(WFViewRequest wfViewRequest) {
        try {
            wfViewRequest.updateWFTaskDetails();
            Hashtable taskDetails = wfViewRequest.getTaskDetails();
            for (Enumeration e = taskDetails.keys(); e.hasMoreElements();) {
                WFTask wfTask = (WFTask) taskDetails.get(e.nextElement());
                Long requestActionId = wfTask.getRequestActionId();
                if (requestActionId.compareTo(SSP_WF_APPROVAL_PASSWORD_ACTION_ID) == 0 || requestActionId.compareTo(SSP_WF_APPROVAL_UNLOCK_USER_ACTION_ID) == 0) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Maps every board id, as a string, to its name translated through the resource bundle.
     */
    public static Hashtable getBoardDetails(AdventNetResourceBundle rb) {
        Hashtable list = new Hashtable();
        try {
            DataObject obj  = (DataObject) CommonUtil.getPersistence().get("ADSMBoards", (Criteria) null);
            java.util.Iterator it = obj.getRows("ADSMBoards");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                list.put(r.get("BOARD_ID").toString(), rb.getString((String) r.get("BOARD_NAME")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Distinct workflow element ids of one rule's business rule, in ascending order.
     */
    public static ArrayList getWFElement(Long ruleId) {
        Criteria criteria = new Criteria(Column.getColumn("WFRuleOrderDetails", "BUSINESS_RULE_ID"), WFRuleHandler.getBusinessRuleId(ruleId), 0);
        return getWFElement(criteria);
    }

    /**
     * Runs the same distinct element query with a BUSINESS_RULE_ID condition against 0 instead of
     * a single rule id.
     */
    public static ArrayList getDistinctWFElement() {
        Criteria criteria = new Criteria(Column.getColumn("WFRuleOrderDetails", "BUSINESS_RULE_ID"), Integer.valueOf(0), 5);
        return getWFElement(criteria);
    }

    /**
     * Selects distinct WF_ELEMENT_ID values for the criteria and returns them sorted ascending;
     * the element id is the first column since it is the only one selected.
     */
    public static ArrayList getWFElement(Criteria criteria) {
        ArrayList arrayList = new ArrayList();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("WFRuleOrderDetails"));
            Column column = Column.getColumn("WFRuleOrderDetails", "WF_ELEMENT_ID");
            query.addSelectColumn(column.distinct());
            query.setCriteria(criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                Integer wfelement = (Integer) dataSet.getValue(1);
                arrayList.add(wfelement);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        Collections.sort(arrayList);
        return arrayList;
    }

    /**
     * Returns PROCESS_COUNT for one element of the rule's business rule, or 0 when the element is
     * not configured.
     */
    public static Long getWorkflowStatusCount(Long ruleId, Integer wFStatusId) {
        Long count = 0l;
        try{
            Criteria criteria = new Criteria(Column.getColumn("WFRuleOrderDetails", "BUSINESS_RULE_ID"), WFRuleHandler.getBusinessRuleId(ruleId), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("WFRuleOrderDetails", "WF_ELEMENT_ID"), wFStatusId, 0));
            DataObject dataObj = (DataObject) CommonUtil.getPersistence().get("WFRuleOrderDetails",criteria);
            if(!dataObj.isEmpty()){
                Row row = dataObj.getFirstRow("WFRuleOrderDetails");
                count = (Long) row.get("PROCESS_COUNT");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Returns the string true when no SystemParams row pairs BUSINESS_WORKFLOW with this login id,
     * and false once such a row exists or the lookup fails. setWorkflowConfigured adds that row,
     * so a login sees true until then.
     */
    public static String isWorkflowConfigured(Long loginId){
        String showWorkflow = "false";
        try{
            Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "BUSINESS_WORKFLOW", 0);
            criteria = criteria.and(new Criteria(Column.getColumn("SystemParams", "PARAM_VALUE"), loginId.toString(), 0));
            DataObject dataObj = (DataObject) CommonUtil.getPersistence().get("SystemParams",criteria);
            if(dataObj.isEmpty()){
                showWorkflow = "true";
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return showWorkflow;
    }

    /**
     * Inserts the BUSINESS_WORKFLOW row for the login only while isWorkflowConfigured still
     * returns true, which keeps a second row from being added.
     */
    public static void setWorkflowConfigured(Long loginId){
        String showWorkflow = isWorkflowConfigured(loginId);
        try{
            if("true".equals(showWorkflow)){
                DataObject dataObject = DataAccess.constructDataObject();
                Row r = new Row("SystemParams");
                r.set("PARAM_NAME", "BUSINESS_WORKFLOW");
                r.set("PARAM_VALUE", loginId.toString());
                dataObject.addRow(r);
                CommonUtil.getPersistence().add(dataObject);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the management action id, category, sub category, id and name of one workflow
     * action, or an empty Hashtable if it is unknown.
     */
    public static Hashtable getWFActionDetails(Long wfActionId){
        Hashtable wfActionDetails = new Hashtable();
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable(AutomationConstants.ADSMWorkFlowActions));
            Criteria crit = new Criteria(Column.getColumn(AutomationConstants.ADSMWorkFlowActions,"WF_ACTION_ID"),wfActionId, 0);
            query.addSelectColumn(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "*"));
            query.setCriteria(crit);
            DataObject dataObj = DataAccess.get(query);
            if(dataObj !=null && !dataObj.isEmpty()){
                Row r = dataObj.getFirstRow(AutomationConstants.ADSMWorkFlowActions);
                wfActionDetails.put("MGMT_ACTION_ID",r.get("MGMT_ACTION_ID"));
                wfActionDetails.put("CATEGORY",r.get("CATEGORY"));
                wfActionDetails.put("SUB_CATEGORY",r.get("SUB_CATEGORY"));
                wfActionDetails.put("WF_ACTION_ID",r.get("WF_ACTION_ID"));
                wfActionDetails.put("WF_ACTION_NAME",r.get("WF_ACTION_NAME"));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return wfActionDetails;
    }

    /**
     * Builds, per business rule id, its name, description, mapped assigning rule ids and the
     * process count for requester, reviewer, approver and executor. One joined query loads
     * everything; the order and mapping rows of each rule are then picked out of the DataObject.
     */
    public static Hashtable<Long,Hashtable> getAllBusinessRules(){
        Hashtable<Long,Hashtable> businessRuleHash = new Hashtable<Long,Hashtable>();
        try{
            Table baseTable = Table.getTable("ADSMBusinessWorkflowRule");
            Table orderTable = Table.getTable("WFRuleOrderDetails");
            Table mappingTable = Table.getTable("WfAssigningRuleToBusinessRuleMapping");
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn(null,"*"));
            Join join = new Join(baseTable,orderTable,new String[]{"BUSINESS_RULE_ID"},new String[]{"BUSINESS_RULE_ID"},1);
            query.addJoin(join);
            join = new Join(baseTable,mappingTable,new String[]{"BUSINESS_RULE_ID"},new String[]{"BUSINESS_RULE_ID"},1);
            query.addJoin(join);
            DataObject dataObj = (DataObject) CommonUtil.getPersistence().get(query);
            Iterator it = dataObj.getRows("ADSMBusinessWorkflowRule");
            while(it.hasNext()){
                Row row = (Row) it.next();
                Long businessRuleId = (Long) row.get("BUSINESS_RULE_ID");
                String businessRuleName = (String) row.get("BUSINESS_RULE_NAME");
                String businessRuleDesc = (String) row.get("BUSINESS_RULE_DESC");
                Hashtable hash = new Hashtable();
                hash.put("BUSINESS_RULE_ID",businessRuleId);
                hash.put("BUSINESS_RULE_NAME",businessRuleName);
                hash.put("BUSINESS_RULE_DESC",businessRuleDesc);
                Iterator mappingIterator = dataObj.getRows("WfAssigningRuleToBusinessRuleMapping",new Criteria(Column.getColumn("WfAssigningRuleToBusinessRuleMapping", "BUSINESS_RULE_ID"),businessRuleId,0));
                ArrayList ruleList = new ArrayList();
                while(mappingIterator.hasNext()){
                    Row mappingRow = (Row) mappingIterator.next();
                    Long ruleId = (Long) mappingRow.get("RULE_ID");
                    ruleList.add(ruleId);
                }
                hash.put("ASSIGNING_RULES",ruleList);
                Iterator orderIterator = dataObj.getRows("WFRuleOrderDetails",new Criteria(Column.getColumn("WFRuleOrderDetails","BUSINESS_RULE_ID"),businessRuleId,0));
                // Each role starts at 0 so a role without an order row reads as 0.
                hash.put("REQUESTER",0l);
                hash.put("REVIEWER",0l);
                hash.put("APPROVER",0l);
                hash.put("EXECUTER",0l);
                while(orderIterator.hasNext()){
                    Row orderRow = (Row) orderIterator.next();
                    Integer wfELementId = (Integer) orderRow.get("WF_ELEMENT_ID");
                    // Element ids 1 to 4 map to requester, reviewer, approver and executor; other
                    // ids are ignored.
                    if(wfELementId.equals(1)){
                        hash.put("REQUESTER",(Long)orderRow.get("PROCESS_COUNT"));
                    }else if(wfELementId.equals(2)){
                        hash.put("REVIEWER",(Long)orderRow.get("PROCESS_COUNT"));
                    }else if(wfELementId.equals(3)){
                        hash.put("APPROVER",(Long)orderRow.get("PROCESS_COUNT"));
                    }else if(wfELementId.equals(4)){
                        hash.put("EXECUTER",(Long)orderRow.get("PROCESS_COUNT"));
                    }
                }
                businessRuleHash.put(businessRuleId, hash);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        return businessRuleHash;
    }

   /**
    * Returns a JSON array of business rules sorted by name, each with the translated name,
    * ORDER_DETAIL holding process counts keyed 1 to 4, and BUSINESS_RULE_ORDER, a readable chain
    * of the configured stages. For tab 2 the expiration rule trigger id is added to ORDER_DETAIL
    * with value 1.
    */
   public static org.json.JSONArray getAllBussinessWorkflowRule(Integer tabId,AdventNetResourceBundle rb) {
       org.json.JSONArray businessRule = new org.json.JSONArray();
        try {
            String expirationTriggerId = "";
            if(tabId.equals(2))
            {
              // Looked up once before the loop since every rule uses the same trigger id.
              expirationTriggerId =  getRuleTriggerId(5);
            }
          
            Table baseTable = Table.getTable("ADSMBusinessWorkflowRule");
            Table orderTable = Table.getTable("WFRuleOrderDetails");
            Table mappingTable = Table.getTable("WfAssigningRuleToBusinessRuleMapping");
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn(null, "*"));
            Join join = new Join(baseTable, orderTable, new String[]{"BUSINESS_RULE_ID"}, new String[]{"BUSINESS_RULE_ID"}, 1);
            query.addJoin(join);
            join = new Join(baseTable, mappingTable, new String[]{"BUSINESS_RULE_ID"}, new String[]{"BUSINESS_RULE_ID"}, 1);
            query.addJoin(join);
            query.addSortColumn(new SortColumn(Column.getColumn("ADSMBusinessWorkflowRule", "BUSINESS_RULE_NAME"), true));
            DataObject dataObj = (DataObject) CommonUtil.getPersistence().get(query);
            Iterator it = dataObj.getRows("ADSMBusinessWorkflowRule");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long businessRuleId = (Long) row.get("BUSINESS_RULE_ID");
                String businessRuleName = (String) row.get("BUSINESS_RULE_NAME");
                org.json.JSONObject rule = new org.json.JSONObject();
                rule.put("BUSINESS_RULE_ID", businessRuleId);
                // BUSINESS_RULE_NAME holds a resource key, translated here.
                rule.put("BUSINESS_RULE_NAME", rb.getString(businessRuleName));
                Iterator orderIterator = dataObj.getRows("WFRuleOrderDetails", new Criteria(Column.getColumn("WFRuleOrderDetails", "BUSINESS_RULE_ID"), businessRuleId, 0));
                org.json.JSONObject hash = new org.json.JSONObject();
                hash.put("1", 0l);//requester
                hash.put("2", 0l);//reviewer
                hash.put("3", 0l);//approver
                hash.put("4", 0l);//Executor 
                while (orderIterator.hasNext()) {
                    Row orderRow = (Row) orderIterator.next();
                    Integer wfElementId = (Integer) orderRow.get("WF_ELEMENT_ID");
                    // Only element ids 1 to 4 are copied, so other elements cannot overwrite the
                    // fixed keys.
                    if(wfElementId >= 1 && wfElementId <= 4){
                        hash.put(wfElementId.toString(), (Object) orderRow.get("PROCESS_COUNT"));
                    }
                }
                  if(tabId==2){
                    hash.put(expirationTriggerId, 1l);
                }
                //requestor > reviewer > approver > executor atleast one
                String subText = rb.getString("admp.workflow.business_workflow.wf_elements_requestor");
                // The chain starts with the requestor; reviewer and approver are added with their
                // counts and the executor without one. For example counts 2, 0 and 1 give
                // requestor > 2 reviewer > executor.
                if(!Long.valueOf(hash.getLong("2")).equals(0l))
 
                    subText += " > " + hash.get("2") + " " + rb.getString("admp.workflow.business_workflow.wf_elements_reviewer");
                if(!Long.valueOf(hash.getLong("3")).equals(0l))
                    subText += " > " + hash.get("3") + " " + rb.getString("admp.workflow.business_workflow.wf_elements_approver");
                if(!Long.valueOf(hash.getLong("4")).equals(0l))
                    subText += " > " +  rb.getString("admp.workflow.business_workflow.wf_elements_executor");
                rule.put("BUSINESS_RULE_ORDER", subText);
                rule.put("ORDER_DETAIL", hash);
                
                businessRule.put(rule);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return businessRule;
    }

   /**
    * Same assembly as getAllBusinessRules for one rule id. When the rule does not exist the null
    * row throws on first use and an empty Hashtable is returned.
    */
   public static Hashtable getBusinessRule(Long businessRuleId){
        Hashtable businessRuleHash = new Hashtable();
        try{
            Table baseTable = Table.getTable("ADSMBusinessWorkflowRule");
            Table orderTable = Table.getTable("WFRuleOrderDetails");
            Table mappingTable = Table.getTable("WfAssigningRuleToBusinessRuleMapping");
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn(null,"*"));
            Join join = new Join(baseTable,orderTable,new String[]{"BUSINESS_RULE_ID"},new String[]{"BUSINESS_RULE_ID"},1);
            query.addJoin(join);
            join = new Join(baseTable,mappingTable,new String[]{"BUSINESS_RULE_ID"},new String[]{"BUSINESS_RULE_ID"},1);
            query.addJoin(join);
            query.setCriteria(new Criteria(Column.getColumn("ADSMBusinessWorkflowRule", "BUSINESS_RULE_ID"), businessRuleId, 0));
            DataObject dataObj = (DataObject) CommonUtil.getPersistence().get(query);
            Row row = dataObj.getRow("ADSMBusinessWorkflowRule");
            String businessRuleName = (String)row.get("BUSINESS_RULE_NAME");
            String businessRuleDesc = (String)row.get("BUSINESS_RULE_DESC");
            businessRuleHash.put("BUSINESS_RULE_ID",businessRuleId);
            businessRuleHash.put("BUSINESS_RULE_NAME",businessRuleName);
            businessRuleHash.put("BUSINESS_RULE_DESC",businessRuleDesc);
            Iterator mappingIterator = dataObj.getRows("WfAssigningRuleToBusinessRuleMapping",new Criteria(Column.getColumn("WfAssigningRuleToBusinessRuleMapping", "BUSINESS_RULE_ID"),businessRuleId,0));
            ArrayList ruleList = new ArrayList();
            while(mappingIterator.hasNext()){
                Row mappingRow = (Row) mappingIterator.next();
                Long ruleId = (Long) mappingRow.get("RULE_ID");
                ruleList.add(ruleId);
            }
            businessRuleHash.put("ASSIGNING_RULES",ruleList);
            Iterator orderIterator = dataObj.getRows("WFRuleOrderDetails",new Criteria(Column.getColumn("WFRuleOrderDetails","BUSINESS_RULE_ID"),businessRuleId,0));
            businessRuleHash.put("REQUESTER",0l);
            businessRuleHash.put("REVIEWER",0l);
            businessRuleHash.put("APPROVER",0l);
            businessRuleHash.put("EXECUTER",0l);
            while(orderIterator.hasNext()){
                Row orderRow = (Row) orderIterator.next();
                Integer wfELementId = (Integer) orderRow.get("WF_ELEMENT_ID");
                if(wfELementId.equals(1)){
                    businessRuleHash.put("REQUESTER",(Long)orderRow.get("PROCESS_COUNT"));
                }else if(wfELementId.equals(2)){
                    businessRuleHash.put("REVIEWER",(Long)orderRow.get("PROCESS_COUNT"));
                }else if(wfELementId.equals(3)){
                    businessRuleHash.put("APPROVER",(Long)orderRow.get("PROCESS_COUNT"));
                }else if(wfELementId.equals(4)){
                    businessRuleHash.put("EXECUTER",(Long)orderRow.get("PROCESS_COUNT"));
                }
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        return businessRuleHash;
    }

    /**
     * Returns the assigning rule ids mapped to the business rule.
     */
    public static ArrayList getMappedAsssigningRulesForBusinessRule(Long businessRuleId) {
        ArrayList assigningRuleList = new ArrayList();
        try {
            Table baseTable = Table.getTable("WfAssigningRuleToBusinessRuleMapping");
            SelectQuery query = (SelectQuery) new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("WfAssigningRuleToBusinessRuleMapping", "BUSINESS_RULE_ID"), businessRuleId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            for (Iterator it = dataObj.getRows("WfAssigningRuleToBusinessRuleMapping"); it.hasNext();) {
                Row row = (Row) it.next();
                assigningRuleList.add((Long) row.get("RULE_ID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return assigningRuleList;
    }

    /**
     * Returns false when the query finds a rule under the combined name and id condition, and true
     * otherwise, including when the lookup fails.
     */
    public static Boolean isBusinessRuleNameAvailable(String businessRuleName, Long businessRuleId) {
        Boolean isBusinessRuleNameAvailable = true;
        try {
            Table baseTable = Table.getTable("ADSMBusinessWorkflowRule");
            SelectQuery query = (SelectQuery) new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit = new Criteria(Column.getColumn("ADSMBusinessWorkflowRule", "BUSINESS_RULE_NAME"), businessRuleName, 0);
            crit = crit.and(new Criteria(Column.getColumn("ADSMBusinessWorkflowRule", "BUSINESS_RULE_ID"), businessRuleId, 1));
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Row row = dataObj.getRow("ADSMBusinessWorkflowRule");
            if (row != null) {
                isBusinessRuleNameAvailable = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isBusinessRuleNameAvailable;
    }

    /**
     * Passes false so the zero-duration filter below is applied.
     */
    public static ArrayList<Properties> getAdditionalExecutionActionDetails(Long requestId, AdventNetResourceBundle rb) {
        return getAdditionalExecutionActionDetails(requestId, false, rb);
    }

    /**
     * Returns the additional execution actions recorded for the request as Properties, joined with
     * their definitions: id, name, class, stored value, translated check box text, default
     * selection and input name.
     */
    public static ArrayList<Properties> getAdditionalExecutionActionDetails(Long requestId, Boolean isForInputDetails, AdventNetResourceBundle rb) {
        ArrayList<Properties> additionalActionProps = new ArrayList<>();
        try {
            SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("ReqExeAdditionalActionDetails"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("ReqExeAdditionalActionDetails", "ReqExeAdditionalActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
            Criteria c = new Criteria(Column.getColumn("ReqExeAdditionalActionDetails", "REQUEST_ID"), requestId, 0);
            // Outside input details, ACTION_VALUE is filtered against the zero-duration text, the
            // value getDurationDescription shows as no revert.
            if (!isForInputDetails) {
                Criteria emptyCri = new Criteria(Column.getColumn("ReqExeAdditionalActionDetails", "ACTION_VALUE"), "\"duration\":\"0\"", 13);
                c = c.and(emptyCri);
            }
            query.setCriteria(c);
            DataObject dataObj = CommonUtil.getCachedPersistence().get(query);
            for (Iterator it = dataObj.getRows("ReqExeAdditionalActionDetails"); it.hasNext();) {
                Row r = (Row) it.next();
                Properties prop = new Properties();
                String value = (String) r.get("ACTION_VALUE");
                Long actionId = (Long) r.get("ACTION_ID");
                // The action definition is already in the joined DataObject, so it is read from
                // there rather than queried again.
                Row actionRow = dataObj.getRow("ReqExeAdditionalActions", new Criteria(Column.getColumn("ReqExeAdditionalActions", "ACTION_ID"), actionId, 0));
                String actionClass = (String) actionRow.get("ACTION_CLASS");
                String checkBoxTxt = (String) actionRow.get("CHECKBOX_TEXT");
                Boolean isCheckBoxSelected = (Boolean) actionRow.get("IS_CHECKBOX_SELECTED");
                String inputName = (String) actionRow.get("INPUT_NAME");
                String actionName = (String) actionRow.get("ACTION_NAME");
                prop.put("requestId", requestId);
                prop.put("actionId", actionId);
                prop.put("actionName", actionName);
                prop.put("actionClass", actionClass);
                prop.put("value", value);
                prop.put("checkBoxText", getCheckBoxText(actionId, checkBoxTxt, value, rb));
                prop.put("isCheckBoxSelected", isCheckBoxSelected);
                prop.put("inputName", inputName);
                additionalActionProps.add(prop);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return additionalActionProps;
    }

    /**
     * Action 1 stores a duration as JSON: its description, lower-cased, fills the placeholder of
     * the check box text; other actions only translate the key. For example a two hour duration
     * fills the in two hours text.
     */
    private static String getCheckBoxText(Long actionId, String checkBoxTxt, String value, AdventNetResourceBundle rb) {
        switch (actionId.intValue()) {
            case 1: {
                String valueTxt = getDurationDescription(value, rb).toLowerCase();
                checkBoxTxt = MessageFormat.format(rb.getString(checkBoxTxt), new Object[]{valueTxt});
                break;
            }
            default:
                checkBoxTxt = rb.getString(checkBoxTxt);
                break;
        }
        return checkBoxTxt;
    }

    /**
     * Turns a stored duration JSON into display text. Duration 0 gives the no revert text, 1 with
     * hours gives in one hour, 30 with minutes gives in half an hour, 5 with ndays fills the n
     * days text with 5, and a date type fills the custom period text with the stored value. Types
     * compare ignoring case except ndays. Unmatched input gives an empty string and unparsable
     * JSON gives a dash.
     */
    public static String getDurationDescription(String durationStr, AdventNetResourceBundle rb) {
        try {
            JSONObject durationJSON = new JSONObject(durationStr);
            String duration = durationJSON.has("duration") ? durationJSON.get("duration").toString() : "";
            String durationType = durationJSON.has("durationType") ? durationJSON.getString("durationType") : "";
            if (duration.equals("0")) {
                // when no revert is requested.
                return rb.getString("admp.workflow.view_request.revert_changes.no_revert");
            } else if (duration.equals("1") && durationType.equalsIgnoreCase("hours")) {
                //when duration is 1 hour
                return rb.getString("admp.workflow.view_request.revert_changes.in_one_hour");
            } else if (duration.equals("2") && durationType.equalsIgnoreCase("hours")) {
                //when duration is 2 hours
                return rb.getString("admp.workflow.view_request.revert_changes.in_two_hours");
            } else if (duration.equals("1") && durationType.equalsIgnoreCase("days")) {
                //when duration is 1 day
                return rb.getString("admp.workflow.view_request.revert_changes.in_one_day");
            } else if (duration.equals("30") && durationType.equalsIgnoreCase("minutes")) {
                //when duration is half an hour
                return rb.getString("admp.workflow.view_request.revert_changes.in_half_an_hour");
            } else if (durationType.equalsIgnoreCase("date")) {
                //when duration is custom date
                return MessageFormat.format(rb.getString("admp.workflow.view_request.revert_changes.at_custom_period"), new Object[]{duration});
            } else if (durationType.equals("ndays")) {
                //when duration is in days
                return MessageFormat.format(rb.getString("admp.workflow.view_request.revert_changes.in_n_days"), new Object[]{duration});
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "-";
        }
    }

    /**
     * Returns the row edit actions of the sub category, marking those recorded for the request row
     * where coulmnName equals uniqueId as selected and copying their stored value, value id and
     * domain.
     */
    public static ArrayList<Hashtable> getRequestRowEditActions(Integer subCategoryId, String tableName, String coulmnName, Long uniqueId, Boolean onlySelectableInUI) {
        ArrayList<Hashtable> editActions = new ArrayList<>();
        try {
            editActions = getResultRowEditActionsForSubCategory(subCategoryId, onlySelectableInUI);
            //collect the row edit actions executed on the request row that are persisted in DB corresponding to the subcategory id
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "ACTION_ID"));
            query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn(tableName, "ACTION_VALUE"));
            query.addSelectColumn(Column.getColumn(tableName, "ACTION_VALUE_ID"));
            query.addSelectColumn(Column.getColumn(tableName, "ACTION_VALUE_DOMAIN"));
            //get the row edit actions performed on the request row corresponding to the subcategory.
            Criteria reqRowCriteria = new Criteria(Column.getColumn(tableName, coulmnName), uniqueId, 0);
            query.setCriteria(reqRowCriteria);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            //Map each selected row edit action to its action Hashtable for all the available row edit actions of the request.
            for (Hashtable actionHash : editActions) {
                Long actionId = (Long) actionHash.get("ACTION_ID");
                Criteria actionIdCriteria = new Criteria(Column.getColumn(tableName, "ACTION_ID"), actionId, 0);
                Iterator it = dObj.getRows(tableName, actionIdCriteria);
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    String actionValue = (String) r.get("ACTION_VALUE");
                    String actionValueId = (String) r.get("ACTION_VALUE_ID");
                    String actionDomainName = (String) r.get("ACTION_VALUE_DOMAIN");
                    actionHash.put("IS_SELECTED", true);
                    if (actionValue != null) {
                        actionHash.put("ACTION_VALUE", actionValue);
                    }
                    if (actionValueId != null) {
                        actionHash.put("ACTION_VALUE_ID", actionValueId);
                    }
                    if (actionDomainName != null) {
                        actionHash.put("ACTION_VALUE_DOMAIN", actionDomainName);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return editActions;
    }

    // update the row edit actions of a unique_id row

    public static ArrayList<Properties> updateRequestRowEditActions(JSONObject selectedActions, Long uniqueId, Long taskDetailsId) throws Exception {
        Iterator it = selectedActions.keys();
        Boolean applyChangesToAllFolders = false;
        Boolean applyChangeToAllRowInTask = false;
        ArrayList<Properties> changedRows = new ArrayList<>();
        //first check whether any apply to all option is selected from UI.
        while (it.hasNext()) {
            String actionIdStr = (String) it.next();
            Long actionId = Long.valueOf(actionIdStr);
            if (actionId.equals(APPLY_CHANGES_TO_ALL_ROWS_FOR_FOLDER)) {
                applyChangesToAllFolders = true;
            }
            if (actionId.equals(APPLY_CHANGES_TO_ALL_ROWS_IN_TASK)) {
                applyChangeToAllRowInTask = true;
            }
        }
        // A fresh iterator is needed because the first pass consumed the keys.
        it = selectedActions.keys();
        while (it.hasNext()) {
            //Update the row edit action changes
            String actionIdStr = (String) it.next();
            Long actionId = Long.valueOf(actionIdStr);
            //ignore the apply to all action ids for folder
            if (!actionId.equals(APPLY_CHANGES_TO_ALL_ROWS_FOR_FOLDER)) {
                JSONObject actionDetails = selectedActions.getJSONObject(actionIdStr);
                //get the actionValue
                String actionValue = actionDetails.has("actionValue") ? actionDetails.getString("actionValue") : null;
                //get the value ID
                String actionValueId = actionDetails.has("actionValueId") ? actionDetails.get("actionValueId").toString() : null;
                String actionDomainName = actionDetails.has("actionDomainName") ? actionDetails.getString("actionDomainName") : null;
                //get the database action details
                String tableName = actionDetails.getString("tableName");
                String columnName = actionDetails.getString("columnName");
                Boolean isActionChanged = false;
                Table table = Table.getTable(tableName);
                SelectQuery query = new SelectQueryImpl(table);
                query.addSelectColumn(Column.getColumn(tableName, columnName));
                query.addSelectColumn(Column.getColumn(tableName, "REQ_MONITOR_TASK_ID"));
                query.addSelectColumn(Column.getColumn(tableName, "ACTION_ID"));
                query.addSelectColumn(Column.getColumn(tableName, "ACTION_VALUE"));
                query.addSelectColumn(Column.getColumn(tableName, "ACTION_VALUE_ID"));
                query.addSelectColumn(Column.getColumn(tableName, "ACTION_VALUE_DOMAIN"));
                DataObject dObj = null;
                Iterator actionIt = null;
                // Task scope: every row of the task not marked removed.
                if (applyChangeToAllRowInTask) {
                    Criteria c = new Criteria(Column.getColumn(tableName, "REQ_MONITOR_TASK_ID"), taskDetailsId, 0);
                    c = c.and(new Criteria(Column.getColumn(tableName, "IS_REMOVED"), false, 0));
                    query.setCriteria(c);
                    dObj = CommonUtil.getPersistence().get(query);
                    actionIt = dObj.getRows(tableName);
                } else if (applyChangesToAllFolders) {
                    query.addSelectColumn(Column.getColumn(tableName, "CVC_DATA_SUMMARY"));
                    Criteria c = new Criteria(Column.getColumn(tableName, "REQ_MONITOR_TASK_ID"), taskDetailsId, 0);
                    c = c.and(new Criteria(Column.getColumn(tableName, "IS_REMOVED"), false, 0));
                    query.setCriteria(c);
                    dObj = CommonUtil.getPersistence().get(query);
                    //get the folder of the selected unique id row
                    Row r = dObj.getRow(tableName, new Criteria(Column.getColumn(tableName, columnName), uniqueId, 0));
                    if (r != null) {
                        String cvcDataJSONStr = (String) r.get("CVC_DATA_SUMMARY");
                        JSONObject cvcDataJSON = new JSONObject(cvcDataJSONStr);
                        //get the folder id of the selected row
                        Long folderId = cvcDataJSON.has("CVC_FOLDER_INPUT_ID") ? Long.valueOf(cvcDataJSON.getLong("CVC_FOLDER_INPUT_ID")) : null;
                        //generate criteria based on folder
                        String folderStr1 = "\"CVC_FOLDER_INPUT_ID\":" + folderId + ",";
                        String folderStr2 = "\"CVC_FOLDER_INPUT_ID\":" + folderId + "}";
                        Criteria folderCri = new Criteria(Column.getColumn(tableName, "CVC_DATA_SUMMARY"), folderStr1, 12);
                        folderCri = folderCri.or(new Criteria(Column.getColumn(tableName, "CVC_DATA_SUMMARY"), folderStr2, 12));
                        actionIt = dObj.getRows(tableName, folderCri);
                    }
                } else {
                    //only to the row 
                    query.setCriteria(new Criteria(Column.getColumn(tableName, columnName), uniqueId, 0));
                    dObj = CommonUtil.getPersistence().get(query);
                    actionIt = dObj.getRows(tableName);
                }
                if (actionIt != null) {
                    while (actionIt.hasNext()) {
                        Row r = (Row) actionIt.next();
                        Long rowUniqueId = (Long) r.get("UNIQUE_ID");
                        Long rowActionId = (Long) r.get("ACTION_ID");
                        String rowActionValueId = (String) r.get("ACTION_VALUE_ID");
                        String rowActionValue = (String) r.get("ACTION_VALUE");
                        // A row changes when its action differs, or when both sides carry a value
                        // id and the ids differ ignoring case. Stored action 1 with value id g1
                        // against chosen action 1 with g2 changes; chosen action 1 without a value
                        // id leaves it.
                        if (!rowActionId.equals(actionId) || (rowActionValueId != null && actionValueId != null && !rowActionValueId.equalsIgnoreCase(actionValueId))) {
                            r.set("ACTION_ID", actionId);
                            r.set("ACTION_VALUE", actionValue);
                            r.set("ACTION_VALUE_ID", actionValueId);
                            r.set("ACTION_VALUE_DOMAIN", actionDomainName);
                            dObj.updateRow(r);
                            //add the changed properties to the properties
                            Properties changesProp = new Properties();
                            changesProp.put("UNIQUE_ID", rowUniqueId);
                            changesProp.put("OLD_ACTION", rowActionId);
                            if (rowActionValue != null) {
                                changesProp.put("OLD_ACTION_VALUE", rowActionValue);
                            }
                            changesProp.put("NEW_ACTION", actionId);
                            if (actionValue != null) {
                                changesProp.put("NEW_ACTION_VALUE", actionValue);
                            }
                            changedRows.add(changesProp);
                            isActionChanged = true;
                        }
                    }
                    // Writes only if something changed, then clears the permission data cache so
                    // getCVCDataObject reloads the edited rows.
                    if (isActionChanged) {
                        CommonUtil.getPersistence().update(dObj);
                        cvcMgmtDataObjectCache.clear();
                    }
                }
            }
        }
        return changedRows;
    }

    /**
     * Lists id, name and class of the additional execution actions from a cached query; a non-null
     * criteria filters the cached rows in memory.
     */
    public static ArrayList<Properties> getAdditionalExecutionActions(Criteria c) {
        ArrayList<Properties> additionalExeActions = new ArrayList<>();
        try {
            String tableName = "ReqExeAdditionalActions";
            Table table = Table.getTable(tableName);
            SelectQuery query = new SelectQueryImpl(table);
            query.addSelectColumn(Column.getColumn(tableName, "ACTION_ID"));
            query.addSelectColumn(Column.getColumn(tableName, "ACTION_NAME"));
            query.addSelectColumn(Column.getColumn(tableName, "ACTION_CLASS"));
            DataObject dObj = CommonUtil.getCachedPersistence().get(query);
            Iterator it;
            if (c != null) {
                it = dObj.getRows(tableName, c);
            } else {
                it = dObj.getRows(tableName);
            }
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Properties actionProp = new Properties();
                String actionName = (String) r.get("ACTION_NAME");
                Long actionId = (Long) r.get("ACTION_ID");
                String actionClass = (String) r.get("ACTION_CLASS");
                actionProp.put("ACTION_ID", actionId);
                actionProp.put("ACTION_NAME", actionName);
                actionProp.put("ACTION_CLASS", actionClass);
                additionalExeActions.add(actionProp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return additionalExeActions;
    }

    /**
     * Maps each action name to its id; a repeated name keeps the last id read.
     */
    public static Hashtable<String, Long> getAdditionalExecutionActionNameVsId() {
        Hashtable<String, Long> additionalExeActions = new Hashtable<>();
        ArrayList<Properties> actionProps = getAdditionalExecutionActions(null);
        for (Properties actionProp : actionProps) {
            String actionName = (String) actionProp.get("ACTION_NAME");
            Long actionId = (Long) actionProp.get("ACTION_ID");
            additionalExeActions.put(actionName, actionId);
        }
        return additionalExeActions;
    }

    /**
     * Loads the permission data rows together with their full CVC data.
     */
    public static DataObject getCVCWorkFlowObjectsDO(Criteria criCVC) throws Exception {
        return getCVCWorkFlowObjectsDO(criCVC, true);
    }

    /**
     * Returns null for null criteria. Otherwise loads the matching summary rows sorted by
     * UNIQUE_ID, joined with their edit actions, monitor task and result generation map; when
     * isCVCDataRequired is true it also collects the distinct CVC_DATA_ID values and the
     * components their summaries refer to, and merges that CVC data into the same DataObject.
     */
    public static DataObject getCVCWorkFlowObjectsDO(Criteria criCVC, Boolean isCVCDataRequired) throws Exception {
        if (criCVC != null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("WFCVCDataSummary"));
            Join join1 = new Join("WFCVCDataSummary", "WFRequestRowEditActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1);
            Join join2 = new Join("WFCVCDataSummary", "ADSMReqMonitorTask", new String[]{"REQ_MONITOR_TASK_ID"}, new String[]{"REQ_MONITOR_TASK_ID"}, 1);
            Join join3 = new Join("ADSMReqMonitorTask", "RequestCVCResultGenerationMap", new String[]{"REQ_MONITOR_TASK_ID"}, new String[]{"REQ_MONITOR_TASK_ID"}, 1);
            query.addJoin(join1);
            query.addJoin(join2);
            query.addJoin(join3);
            query.setCriteria(criCVC);
            query.addSortColumn(new SortColumn(Column.getColumn("WFCVCDataSummary", "UNIQUE_ID"), true));
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dObj = CommonUtil.getPersistence().get(query);
            Iterator it = dObj.getRows("WFCVCDataSummary");
            Row r;
            ArrayList components = new ArrayList();
            ArrayList<Long> cvcDataIds = new ArrayList<>();
            while (it.hasNext() && isCVCDataRequired) {
                r = (Row) it.next();
                Long cvcDataId = (Long) r.get("CVC_DATA_ID");
                if (!cvcDataIds.contains(cvcDataId)) {
                    cvcDataIds.add(cvcDataId);
                }
                String summaryJSONStr = (String) r.get("CVC_DATA_SUMMARY");
                JSONObject summaryJSON = new JSONObject(summaryJSONStr);
                // A summary with a folder id needs the folder selection data and one with a
                // permission id needs the permission data; each component is listed once.
                if (summaryJSON.has("CVC_FOLDER_INPUT_ID") && !components.contains("FOLDER_SELECTION_COMPONENT")) {
                    components.add("FOLDER_SELECTION_COMPONENT");
                }
                if (summaryJSON.has("CVC_PERMISSION_INPUT_ID") && !components.contains("PERMISSION_COMPONENT")) {
                    components.add("PERMISSION_COMPONENT");
                }
            }
            // The merge needs at least one data id and one component; otherwise the summary rows
            // are returned alone.
            if (!cvcDataIds.isEmpty() && !components.isEmpty()) {
                DataObject cvcDO = CVCDataUtil.getCVCDataDO(cvcDataIds, components);
                dObj.merge(cvcDO);
            }
            return (dObj);
        }
        return null;
    }

    /**
     * Returns the cached permission data for the monitor task, loading and caching it on first
     * request. The cache holds all summary rows of the task, removed ones included, so callers
     * filter as needed.
     */
    public static DataObject getCVCDataObject(Long reqMonitorTaskId) throws Exception {
        Criteria cvcCri = new Criteria(Column.getColumn("WFCVCDataSummary", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
        DataObject cvcDO;
        if (cvcMgmtDataObjectCache.get(reqMonitorTaskId) != null) {
            return cvcMgmtDataObjectCache.get(reqMonitorTaskId);
        }
        cvcDO = getCVCWorkFlowObjectsDO(cvcCri);
        cvcMgmtDataObjectCache.put(reqMonitorTaskId, cvcDO);
        return cvcDO;
    }

    /**
     * Builds display rows for one CVC data id of the task, skipping removed rows, from the cached
     * DataObject; returns an empty list on failure.
     */
    public static ArrayList<Properties> getCVCPropList(Long cvcDataId, Long reqMonitorTaskId, Integer subCategoryId, AdventNetResourceBundle rb) {
        try {
            DataObject cvcDO = getCVCDataObject(reqMonitorTaskId);
            Criteria cvcCri = new Criteria(Column.getColumn("WFCVCDataSummary", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            cvcCri = cvcCri.and(new Criteria(Column.getColumn("WFCVCDataSummary", "CVC_DATA_ID"), cvcDataId, 0));
            cvcCri = cvcCri.and(new Criteria(Column.getColumn("WFCVCDataSummary", "IS_REMOVED"), false, 0));
            return fillCVCPropList(cvcDO, subCategoryId, rb, cvcCri);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<Properties>();
        }
    }

    /**
     * Counts folder modification results with a failing error code for the folder selection rows
     * of one CVC data id.
     */
    public static long getFailedCVCFolderPermissionTaskCount(Long cvcDataId) {
        long count = 0;
        try {
            
            Criteria cvcCri = new Criteria(Column.getColumn("CVCFolderSelectionData", "CVC_DATA_ID"), cvcDataId, QueryConstants.EQUAL);
            // Failed results are those with an error code other than 0 and -1
            Criteria failedCrit = new Criteria(Column.getColumn("ADSMFolderModificationResult", "ERROR_CODE"), new Long[]{0L, -1L}, QueryConstants.NOT_IN);
            cvcCri = cvcCri.and(failedCrit);
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("CVCFolderSelectionData"));
            // The inner join ties each folder selection row's INPUT_ID to results recorded under
            // CVC_FOLDER_ID.
            Join join1 = new Join("CVCFolderSelectionData", "ADSMFolderModificationResult", new String[] { "INPUT_ID" }, new String[] { "CVC_FOLDER_ID" }, Join.INNER_JOIN);
            query.addJoin(join1);
            
            Column countColumn = Column.getColumn("ADSMFolderModificationResult", "ERROR_CODE");
            query.addSelectColumn(countColumn.count());
            
            query.setCriteria(cvcCri);
            count = DBUtil.getCount(query);
            
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        return count;
    }

    /**
     * Builds display rows for the given unique ids that are marked removed; an empty id list or a
     * failure gives an empty list.
     */
    public static ArrayList<Properties> getRemovedCVCPropList(ArrayList uniqueIdList, Integer subCategoryId, AdventNetResourceBundle rb){
        try {
            if(uniqueIdList.size() > 0) {
                Criteria cvcCri = new Criteria(Column.getColumn("WFCVCDataSummary", "UNIQUE_ID"), StrUtil.getLongArray(uniqueIdList), QueryConstants.IN);
                cvcCri = cvcCri.and(new Criteria(Column.getColumn("WFCVCDataSummary", "IS_REMOVED"), true, QueryConstants.EQUAL));
                DataObject cvcDO = getCVCWorkFlowObjectsDO(cvcCri);
                return fillCVCPropList(cvcDO, subCategoryId, rb, null);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return new ArrayList();
    }

    /**
     * As getRemovedCVCPropList but without the removed filter, for rows whose edit action was
     * changed.
     */
    public static ArrayList<Properties> getEditActionModifiedCVCPropList(ArrayList uniqueIdList, Integer subCategoryId, AdventNetResourceBundle rb){
        try {
            if(uniqueIdList.size() > 0) {
                Criteria cvcCri = new Criteria(Column.getColumn("WFCVCDataSummary", "UNIQUE_ID"), StrUtil.getLongArray(uniqueIdList), QueryConstants.IN);
                DataObject cvcDO = getCVCWorkFlowObjectsDO(cvcCri);
                return fillCVCPropList(cvcDO, subCategoryId, rb, null);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return new ArrayList();
    }

    /**
     * Turns each summary row into Properties: edit action details when the action exists for the
     * sub category, then folder, account and permission details. Rows whose summary lacks a folder
     * or permission id are left out of the result.
     */
    private static ArrayList<Properties> fillCVCPropList(DataObject cvcDO, Integer subCategoryId, AdventNetResourceBundle rb, Criteria c) throws Exception {
        ArrayList<Properties> resultProps = new ArrayList();
        Iterator it = (c != null) ? cvcDO.getRows("WFCVCDataSummary", c) : cvcDO.getRows("WFCVCDataSummary");
        while(it.hasNext()) {
            Row summaryRow = (Row)it.next();
            Properties props = new Properties();
            Long rowId = (Long)summaryRow.get("UNIQUE_ID");
            Boolean isExecuted = (Boolean)summaryRow.get("IS_EXECUTED");
            String actionResult = (String)summaryRow.get("ACTION_RESULT");
            Long editActionId = (Long)summaryRow.get("ACTION_ID");
            String actionValue = (String)summaryRow.get("ACTION_VALUE");
            Boolean hasMultipleEditActions = (Boolean)summaryRow.get("HAS_MULTIPLE_EDIT_ACTIONS");
            Criteria cAction = new Criteria(Column.getColumn("WFRequestRowEditActions", "ACTION_ID"), editActionId, QueryConstants.EQUAL);
            cAction = cAction.and(new Criteria(Column.getColumn("WFRequestRowEditActions", "SUB_CATEGORY"), subCategoryId, QueryConstants.EQUAL));
            Row editActionRow = cvcDO.getRow("WFRequestRowEditActions", cAction);
            if(editActionRow != null) {
                
                // REQUEST_ROW_TEXT is a resource key whose placeholder takes the stored action
                // value.
                String actionName = MessageFormat.format(rb.getString((String) editActionRow.get("REQUEST_ROW_TEXT")), actionValue);
                String tableName = (String) editActionRow.get("REQUEST_TABLE_NAME");
                String columnName = (String) editActionRow.get("REQUEST_OBJECT_COLUMN");
                
                props.put("WF_EDIT_ACTION_ID", editActionId);
                props.put("WF_EDIT_ACTION_NAME", actionName);
                props.put("ROW_ID", rowId);
                props.put("REQUEST_TABLE_NAME", tableName);
                props.put("REQUEST_OBJECT_COLUMN", columnName);
                
                props.put("SUB_CATEGORY", subCategoryId);
                props.put("HAS_MULTIPLE_EDIT_ACTIONS", hasMultipleEditActions);
            }
            
            String cvcDataJSONStr = (String)summaryRow.get("CVC_DATA_SUMMARY");
            JSONObject cvcDataJSON = new JSONObject(cvcDataJSONStr);
            // getLong returns a primitive that is boxed, so a missing key gives null through the
            // ternary instead.
            Long folderId = cvcDataJSON.has("CVC_FOLDER_INPUT_ID") ? cvcDataJSON.getLong("CVC_FOLDER_INPUT_ID") : null;
            Long permId = cvcDataJSON.has("CVC_PERMISSION_INPUT_ID") ? cvcDataJSON.getLong("CVC_PERMISSION_INPUT_ID") : null;
            JSONArray cvcMaskIdArray = cvcDataJSON.has("CVC_ACCESS_MASK_INPUT_ID") ? cvcDataJSON.getJSONArray("CVC_ACCESS_MASK_INPUT_ID") : new JSONArray();
            ArrayList<Long> maskIdList = new ArrayList();
            // Mask input ids narrow which access mask rows are shown; an empty array shows every
            // mask of the permission.
            for(int i=0; i<cvcMaskIdArray.length(); i++) {
                Long maskId = cvcMaskIdArray.getLong(i);
                maskIdList.add(maskId);
            }
            if(folderId != null && permId != null) {
                fillFSMCVCProps(folderId, permId, maskIdList, isExecuted, editActionId, actionValue, actionResult, props, cvcDO, rb);
                resultProps.add(props);
            }
        }
        return resultProps;
    }

    /**
     * Fills folder path, account, domain and a comma-joined access mask text for one permission
     * row, and for executed rows a result MESSAGE chosen by the edit action. Nothing is added when
     * the folder or permission row is missing from cvcDO.
     */
    private static void fillFSMCVCProps(Long folderId, Long permId, ArrayList<Long> maskInputIdList, Boolean isExecuted, Long editActionId, String actionValue, String actionResult, Properties props, DataObject cvcDO, AdventNetResourceBundle rb) throws Exception {
        Criteria folderC = new Criteria(Column.getColumn("CVCFolderSelectionData", "INPUT_ID"), folderId, QueryConstants.EQUAL);
        Criteria permC = new Criteria(Column.getColumn("CVCPermissionData", "INPUT_ID"), permId, QueryConstants.EQUAL);
        Row folderRow = cvcDO.getRow("CVCFolderSelectionData", folderC);
        if (folderRow != null) {
            String folderPath = (String) folderRow.get("FOLDER_PATH");
            String permObjectType = (String) folderRow.get("FOLDER_TYPE");
            Row permRow = cvcDO.getRow("CVCPermissionData", permC);
            if(permRow != null) {
                String accountName = (String)permRow.get("ACCOUNT_NAME");
                // A missing domain is shown as an empty string.
                String domainName = (permRow.get("DOMAIN_NAME") != null) ? (String)permRow.get("DOMAIN_NAME") : "";
                Criteria maskCri = new Criteria(Column.getColumn("CVCAccessMaskData", "PERM_DATA_ID"), permId, QueryConstants.EQUAL);
                if(!maskInputIdList.isEmpty()) {
                    maskCri = maskCri.and(new Criteria(Column.getColumn("CVCAccessMaskData", "UNIQUE_ID"), StrUtil.getLongArray(maskInputIdList), QueryConstants.IN));
                }
                Iterator maskIt = cvcDO.getRows("CVCAccessMaskData", maskCri);
                ArrayList<Long> maskList = new ArrayList();
                ArrayList<Long> maskIdList = new ArrayList();
                while(maskIt.hasNext()) {
                    Row maskRow = (Row)maskIt.next();
                    Long maskVal = (Long)maskRow.get("ACCESS_MASK");
                    Long maskId = (Long)maskRow.get("UNIQUE_ID");
                    maskList.add(maskVal);
                    maskIdList.add(maskId);
                }
                ArrayList<Properties> permProps = FileServerMgmtUtil.getPropListFromPermVals(maskList, permObjectType, rb);
                String maskStr = "";
                // Mask strings are joined with commas, e.g. three permissions give A,B,C.
                for (int i=0; i<permProps.size(); i++) {
                    Properties permProp = permProps.get(i);
                    maskStr += (String)permProp.get("ACCESS_MASK_STRING");
                    if(i<permProps.size()-1)maskStr += ",";
                }
                props.put("FOLDER_PATH", folderPath);
                props.put("ACCOUNT_NAME", accountName);
                props.put("ACCOUNT_DOMAIN", domainName);
                props.put("ACCESS_MASK", maskStr);
                
                props.put("IS_EXECUTED", isExecuted);
                if(isExecuted) {
                    // For assign, add-to-group-and-assign and remove, the outcome comes from the
                    // folder modification results: rows for this folder, these masks and this
                    // report generation with a non-zero error code count as failures.
                    if(editActionId.equals(WorkFlowUtil.ASSIGN_PERMISSION_TO_FOLDER) || editActionId.equals(WorkFlowUtil.ADD_TO_GROUP_ASSIGN_PERMISSION_TO_GROUP) || editActionId.equals(WorkFlowUtil.REMOVE_PERMISSION_FROM_FOLDER)) {
                        Long generationId = (Long) cvcDO.getFirstValue("RequestCVCResultGenerationMap", "REPORT_GENERATION_ID");
                        DataObject resultDO = FileServerMgmtUtil.getFolderModificationResult(generationId);

                        Criteria resultCri = new Criteria(Column.getColumn("ADSMFolderModificationResult", "CVC_FOLDER_ID"), folderId, QueryConstants.EQUAL);
                        resultCri = resultCri.and(new Criteria(Column.getColumn("ADSMFolderModificationResult", "CVC_PERMISSION_ID"), StrUtil.getLongArray(maskIdList), QueryConstants.IN));
                        resultCri = resultCri.and(new Criteria(Column.getColumn("ADSMFolderModificationResult", "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL));
                        resultCri = resultCri.and(new Criteria(Column.getColumn("ADSMFolderModificationResult", "ERROR_CODE"), 0L, QueryConstants.NOT_EQUAL));
                        Iterator resultIt = resultDO.getRows("ADSMFolderModificationResult", resultCri);
                        String resultString = "";
                        // The add-to-group part is reported first, with the stored error text or a
                        // success message.
                        if(editActionId.equals(WorkFlowUtil.ADD_TO_GROUP_ASSIGN_PERMISSION_TO_GROUP)) {
                            if(actionResult != null) {
                                String errorMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.problem_in_adding_user_to_group"), actionValue);
                                resultString = errorMessage + " " + actionResult + " ";
                            } else {
                                resultString += MessageFormat.format(rb.getString("admp.workflow.view_request.fsm.user_successfully_added_to_the_group"), actionValue) + " ";
                            }
                        }
                        // Failures are grouped by error code, each with its distinct permission
                        // values, so the message reads error text : [permission, permission] once
                        // per code.
                        Hashtable<Long,ArrayList<Long>> errorVsPerms = new Hashtable();
                        if(resultIt.hasNext()){
                            resultString += rb.getString("admp.mgmt.fileserver.perm_mgmt.warning.one_more_permissions_not_updated_successfully") + " ";
                            while(resultIt.hasNext()) {
                                Row resultRow = (Row)resultIt.next();
                                Long result = (Long)resultRow.get("ERROR_CODE");
                                Long accessMaskInputId = (Long)resultRow.get("CVC_PERMISSION_ID");
                                Row accessMaskRow = cvcDO.getRow("CVCAccessMaskData", new Criteria(Column.getColumn("CVCAccessMaskData", "UNIQUE_ID"), accessMaskInputId, QueryConstants.EQUAL));
                                Long permVal = (Long)accessMaskRow.get("ACCESS_MASK");
                                ArrayList<Long> permArray = errorVsPerms.get(result) != null ? errorVsPerms.get(result) : new ArrayList();
                                if(!permArray.contains(permVal)) permArray.add(permVal);
                                errorVsPerms.put(result, permArray);
                            }
                        } else {
                            // With no failure rows, a success message fitting the action is used.
                            if(editActionId.equals(WorkFlowUtil.REMOVE_PERMISSION_FROM_FOLDER)) {
                                resultString += rb.getString("admp.workflow.view_request.fsm.permissions_removed_successfully") + " ";
                            }
                            else if(editActionId.equals(WorkFlowUtil.ADD_TO_GROUP_ASSIGN_PERMISSION_TO_GROUP)) {
                                resultString += MessageFormat.format(rb.getString("admp.workflow.view_request.fsm.permissions_added_successfully_to_the_group"), actionValue) + " ";
                            }
                            else {
                                resultString += rb.getString("admp.workflow.view_request.fsm.permissions_added_successfully") + " ";
                            }
                        }
                        for(Long errorCode : errorVsPerms.keySet()) {
                            ArrayList<Long> permArray = errorVsPerms.get(errorCode);
                            ArrayList<String> permStrList = new ArrayList();
                            for(Long permVal : permArray) {
                                permStrList.add(rb.getString(FileServerMgmtUtil.getPermissionString(permVal, permObjectType)));
                            }
                            resultString += rb.getString(FileServerMgmtErrorHandler.getErrorMessageForMoreInfo(errorCode))+" : "+permStrList.toString() + " ";
                        }
                        props.put("MESSAGE", resultString);
                    } else if(editActionId.equals(WorkFlowUtil.ADD_TO_GROUP_HAVING_SAME_PERMISSION)) {
                        if(actionResult != null) {
                            String errorMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.problem_in_adding_user_to_group"), actionValue);
                            props.put("MESSAGE", errorMessage + " " + actionResult);
                        } else {
                            props.put(rb.getString("MESSAGE"), MessageFormat.format(rb.getString("admp.workflow.view_request.fsm.added_user_to_group"), actionValue));
                        }
                    } else if(editActionId.equals(WorkFlowUtil.REMOVE_PERMISSION_FROM_FOLDER_BY_REMOVE_FROM_GROUP)) {
                        if(actionResult != null) {
                            String errorMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.problem_in_removing_user_from_group"), actionValue);
                            props.put("MESSAGE", errorMessage + " " + actionResult);
                        } else {
                            props.put(rb.getString("MESSAGE"), MessageFormat.format(rb.getString("admp.workflow.view_request.fsm.removed_permission_by_removing_user_from_group"), actionValue));
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads IS_CVC_REQUEST for the sub category and report pair from the cached category reports
     * table; false when no row exists or the lookup fails.
     */
    public static Boolean isCVCRequest(Integer subCategory, Integer reportId) {
        try {
            Row row = CommonUtil.getCachedPersistence().get("ADSMWorkFlowCategoryReports", ((new Criteria(Column.getColumn("ADSMWorkFlowCategoryReports", "SUB_CATEGORY"), subCategory, QueryConstants.EQUAL)).and(Column.getColumn("ADSMWorkFlowCategoryReports", "REPORT_ID"), reportId, QueryConstants.EQUAL))).getRow("ADSMWorkFlowCategoryReports");
            if (row != null) {
                return ((Boolean) row.get("IS_CVC_REQUEST")).booleanValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only for the add, remove and set folder permission action ids 5001, 5002 and 5003.
     */
    public static Boolean isCVCRequest(Long requestActionId) {
        if (requestActionId.compareTo(ADD_FOLDER_PERMISSION_ACTION_ID) != 0 && requestActionId.compareTo(REMOVE_FOLDER_PERMISSION_ACTION_ID) != 0 && requestActionId.compareTo(SET_FOLDER_PERMISSION_ACTION_ID) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Reads HAS_ADDITIONAL_EXE_ACTIONS for the sub category and report pair; false when no row
     * exists or the lookup fails.
     */
    public static Boolean hasAdditionalExeActions(Integer subCategory, Integer reportId) {
        try {
            Row row = CommonUtil.getCachedPersistence().get("ADSMWorkFlowCategoryReports", ((new Criteria(Column.getColumn("ADSMWorkFlowCategoryReports", "SUB_CATEGORY"), subCategory, QueryConstants.EQUAL)).and(Column.getColumn("ADSMWorkFlowCategoryReports", "REPORT_ID"), reportId, QueryConstants.EQUAL))).getRow("ADSMWorkFlowCategoryReports");
            if (row != null) {
                return ((Boolean) row.get("HAS_ADDITIONAL_EXE_ACTIONS")).booleanValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Adds the IS_SELECTABLE_IN_UI condition when requested; onlySelectableInUI is unboxed, so it
     * must not be null.
     */
    private static ArrayList<Hashtable> getResultRowEditActionsForSubCategory(Integer subCategory, Boolean onlySelectableInUI) {
        Criteria c = new Criteria(Column.getColumn("WFRequestRowEditActions", "SUB_CATEGORY"), subCategory, QueryConstants.EQUAL);
        if(onlySelectableInUI) c = c.and(new Criteria(Column.getColumn("WFRequestRowEditActions","IS_SELECTABLE_IN_UI"), true, QueryConstants.EQUAL));
        return getResultRowEditActions(c);
    }

    /**
     * Loads all row edit actions through the cached persistence, sorted by ACTION_ID, and filters
     * them in memory by c. Each entry starts unselected with empty value fields, which
     * getRequestRowEditActions then fills; HELP_TEXT is included only when non-empty.
     */
    public static ArrayList<Hashtable> getResultRowEditActions(Criteria c) {
        ArrayList<Hashtable> editActions = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("WFRequestRowEditActions"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addSortColumn(new SortColumn( (Column.getColumn("WFRequestRowEditActions", "ACTION_ID") ), true));
            DataObject dObj = CommonUtil.getCachedPersistence().get(query);
            Iterator it = dObj.getRows("WFRequestRowEditActions", c);
            while (it.hasNext()) {
                Hashtable actionHash = new Hashtable();
                Row r1 = (Row) it.next();
                Long actionId = (Long)r1.get("ACTION_ID");
                String actionName = (String)r1.get("WF_EDIT_ACTION_NAME");
                String inputType = (String)r1.get("INPUT_TYPE");
                String dispText = (String)r1.get("DISPLAY_TEXT");
                String helpText = (String)r1.get("HELP_TEXT");
                String reqTableName = (String)r1.get("REQUEST_TABLE_NAME");
                String reqObjectColumn = (String)r1.get("REQUEST_OBJECT_COLUMN");
                String reqRowText = (String)r1.get("REQUEST_ROW_TEXT");
                Long revertActionId = (Long)r1.get("REVERT_ACTION_ID");
                
                Boolean isSelected = false;
                String actionValue = "";
                String actionValueId = "";
                
                actionHash.put("ACTION_ID", actionId);
                actionHash.put("ACTION_NAME", actionName);
                actionHash.put("DISPLAY_TEXT", dispText);
                actionHash.put("ACTION_VALUE", actionValue);
                actionHash.put("ACTION_VALUE_ID", actionValueId);
                actionHash.put("INPUT_TYPE", inputType);
                actionHash.put("IS_SELECTED", isSelected);
                actionHash.put("REQUEST_TABLE_NAME", reqTableName);
                actionHash.put("REQUEST_OBJECT_COLUMN", reqObjectColumn);
                actionHash.put("REQUEST_ROW_TEXT", reqRowText);
                
                if(helpText != null && !helpText.equals("")){
                    actionHash.put("HELP_TEXT", helpText);
                }
                if(revertActionId != null && !revertActionId.equals("")){
                    actionHash.put("REVERT_ACTION_ID", revertActionId);
                }
                editActions.add(actionHash);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return editActions;
    }

    /**
     * Returns REVERT_ACTION_ID of the first edit action matching id and sub category. With no
     * match, get(0) throws IndexOutOfBoundsException to the caller.
     */
    public static Long getRevertEditActionId(Long actionId, Integer subCategoryId) {
        Criteria c = new Criteria(Column.getColumn("WFRequestRowEditActions", "ACTION_ID"), actionId, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("WFRequestRowEditActions", "SUB_CATEGORY"), subCategoryId, QueryConstants.EQUAL));
        ArrayList<Hashtable> editActions = getResultRowEditActions(c);
        Hashtable editAction = editActions.get(0);
        return (Long)editAction.get("REVERT_ACTION_ID");
    }

    /**
     * Looks the action up in the cached action table; returns 0 when it is not found or the lookup
     * fails.
     */
    public static Integer getSubCategoryForAction(Long actionId) {
        try {
            DataObject dO = getWorkFlowActionsDO();
            Criteria  c   = new Criteria(Column.getColumn("ADSMWorkFlowActions", "WF_ACTION_ID"), actionId, QueryConstants.EQUAL);
            Row r = dO.getRow("ADSMWorkFlowActions",c);
            if(r!=null)
                return (Integer)r.get("SUB_CATEGORY");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static Integer getCategoryForAction(Long actionId) {
        try {
            DataObject dO = getWorkFlowActionsDO();
            Criteria  c   = new Criteria(Column.getColumn("ADSMWorkFlowActions", "WF_ACTION_ID"), actionId, QueryConstants.EQUAL);
            Row r = dO.getRow("ADSMWorkFlowActions",c);
            if(r!=null)
                return (Integer)r.get("CATEGORY");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

	/**
	 * All workflow actions sorted by id, served through the cached persistence.
	 */
	private static DataObject getWorkFlowActionsDO() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWorkFlowActions"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("ADSMWorkFlowActions", "WF_ACTION_ID"), true));
		return CommonUtil.getCachedPersistence().get(query);
	}

	/**
	 * Returns the revert duration options in UNIQUE_ID order as Properties; a null VALUE_TYPE
	 * becomes an empty string.
	 */
	public static ArrayList<Properties> getRequestRevertDurations() {
		ArrayList<Properties> durations = new ArrayList<Properties>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ReqRevertPermissionDurations"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addSortColumn(new SortColumn(Column.getColumn("ReqRevertPermissionDurations", "UNIQUE_ID"), true));
			DataObject dO = CommonUtil.getCachedPersistence().get(query);
			Iterator it = dO.getRows("ReqRevertPermissionDurations");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				Long durationId = (Long) r.get("UNIQUE_ID");
				String name = (String) r.get("NAME");
				String durationText = (String) r.get("DISPLAY_TEXT");
				Long value = (Long) r.get("VALUE");
				String valueType = (String) r.get("VALUE_TYPE");

				Properties props = new Properties();
				props.put("UNIQUE_ID", durationId);
				props.put("NAME", name);
				props.put("DISPLAY_TEXT", durationText);
				props.put("VALUE", value);
				props.put("VALUE_TYPE", (valueType != null) ? valueType : "");
				durations.add(props);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return durations;
	}

	/**
	 * Same options as getRequestRevertDurations, returned as a JSON array.
	 */
	public static JSONArray getRequestRevertDurationsList() {
		JSONArray durations = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ReqRevertPermissionDurations"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addSortColumn(new SortColumn(Column.getColumn("ReqRevertPermissionDurations", "UNIQUE_ID"), true));
			DataObject dO = CommonUtil.getCachedPersistence().get(query);
			Iterator it = dO.getRows("ReqRevertPermissionDurations");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				Long durationId = (Long) r.get("UNIQUE_ID");
				String name = (String) r.get("NAME");
				String durationText = (String) r.get("DISPLAY_TEXT");
				Long value = (Long) r.get("VALUE");
				String valueType = (String) r.get("VALUE_TYPE");

				JSONObject json = new JSONObject();
				json.put("UNIQUE_ID", durationId);
				json.put("NAME", name);
				json.put("DISPLAY_TEXT", durationText);
				json.put("VALUE", value);
				json.put("VALUE_TYPE", (valueType != null) ? valueType : "");
				durations.put(json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return durations;
	}

	/**
	 * The admin login passes without a lookup; any other login needs an ACTIVE membership row for
	 * the board. Failures give false.
	 */
	public static boolean checkBoardMember(Long loginId, Long boardId) {
		try {
			if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) { // admin
				return true;
			}//end if
			return (DBUtil.hasRow(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, 
					new Criteria(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "LOGIN_ID"), loginId, QueryConstants.EQUAL)
					.and(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "BOARD_ID"), boardId, QueryConstants.EQUAL)
					.and(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "STATUS"), "ACTIVE", QueryConstants.EQUAL)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns, per request id, the history entries ordered by time, each a Hashtable with a
	 * translated description of who acted and when, plus the comments. Ids are queried in chunks
	 * of 2000, so 4500 ids take three queries of 2000, 2000 and 500.
	 */
	public static Hashtable getRequestWorkFlowDetails(ArrayList<Long> reqIdList, Long currentLoginId, AdventNetResourceBundle rb){
		Hashtable reqWorkFlowDetails = new Hashtable();
		try {
			if(reqIdList == null || reqIdList.isEmpty()) {
				return reqWorkFlowDetails;
			}
			// Label keys by workflow status minus one: status 1 uses the first key, 3 the approver
			// key and 10 the requested key.
			String wfStatusKeys[] = {
					"admp.workflow.view_request.wf_status.resent_who_and_what_time",
					"admp.workflow.view_request.wf_status.reviewer_who_and_what_time",
					"admp.workflow.view_request.wf_status.approver_who_and_what_time",
					"admp.workflow.view_request.wf_status.committer_who_and_what_time",
					"admp.workflow.view_request.wf_status.rejected_who_and_what_time",
					"admp.workflow.view_request.wf_status.close_who_and_what_time",
					"admp.workflow.view_request.wf_status.cancel_who_and_what_time",
					"admp.workflow.view_request.wf_status.scheduled_who_and_what_time",
					"",
					"admp.workflow.view_request.wf_status.requested_who_and_what_time"
			};

			SelectQuery q = new SelectQueryImpl(Table
					.getTable(WFRuleConstants.ADSMRequestWorkflowDetails));
			q.addJoin(new Join(WFRuleConstants.ADSMRequestWorkflowDetails,
					WFRuleConstants.ADSMWorkFlowStatus,
					new String[] { "WORKFLOW_STATUS" },
					new String[] { "WORKFLOW_STATUS" }, 1));
			q.addSelectColumn(Column.getColumn(null, "*"));
			int chunkSize = 2000;
			int reqListSize = reqIdList.size();
			for(int index=0; index<reqListSize; index=index+chunkSize) {
				ArrayList<Long> subReqList = new ArrayList<Long>(reqIdList.subList(index, Math.min(index + chunkSize, reqListSize)));
				Criteria c = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "REQUEST_ID"), subReqList.toArray(), QueryConstants.IN);
				q.setCriteria(c);
				DataObject wfDO = DataAccess.get(q);
				// A chunk with no history rows adds no entries for its requests.
				if(wfDO == null || wfDO.isEmpty()) {
					continue;
				}
				Iterator reqIdItr = subReqList.iterator();
				while (reqIdItr.hasNext()) {
					Long requestId = (Long)reqIdItr.next();
					Criteria cri = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "REQUEST_ID"), requestId, QueryConstants.EQUAL);
					Iterator reqDOItr = wfDO.getRows(WFRuleConstants.ADSMRequestWorkflowDetails, cri);
					ArrayList wfDetails = new ArrayList();
					Map detailsMap = new HashMap();
					while (reqDOItr.hasNext()) {
						Row r = (Row) reqDOItr.next();
						Hashtable reqMap = new Hashtable();
						int wfId = (Integer) r.get("WORKFLOW_STATUS");
						String fullName = getFullName((Long)r.get("MODIFIER"));
						String requestorDetails = "";
						// Statuses beyond the key array get no description text rather than an
						// index error.
						if((wfId - 1) < wfStatusKeys.length){
							// The name passes through rb.getString because getFullName may return
							// the unknown-user resource key; the time is formatted for the viewing
							// login.
							requestorDetails = MessageFormat.format(rb.getString(wfStatusKeys[wfId-1]),rb.getString(fullName) , DateTimeUtil.formatDate((Long) r.get("MODIFIED_TIME"), currentLoginId));
						}
						String comments = (String) r.get("COMMENTS");
						reqMap.put("description",requestorDetails);
						reqMap.put("comments",comments);
						detailsMap.put((Long) r.get("MODIFIED_TIME"),reqMap);
					}//end while
					// The TreeMap orders entries by MODIFIED_TIME; two rows with the same time
					// keep only the one read last.
					Map<Long,Hashtable> sortedMap = new TreeMap(detailsMap);
					for(Long modifiedTime : sortedMap.keySet()) {
						wfDetails.add(sortedMap.get(modifiedTime));
					}
					reqWorkFlowDetails.put(requestId, wfDetails);
				}//End of reqIdItr
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return reqWorkFlowDetails;
	}

	/**
	 * Returns, per request id, the subject and a translated line naming the requester and creation
	 * time. Requests are queried in chunks of 2000 over one connection.
	 */
	public static Hashtable getRequestsDetails(ArrayList<Long> reqIdList, Long loginId, AdventNetResourceBundle rb){
		Hashtable requestDetailsHash = new Hashtable();
		Connection conn = null;
		DataSet dS = null;
		try{
			if(reqIdList == null || reqIdList.isEmpty()) {
				return requestDetailsHash;
			}
			SelectQuery query = new SelectQueryImpl(Table
					.getTable(WFRuleConstants.ADSMRequests));
			query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequests,"REQUEST_ID"));
			query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequests,"CREATION_TIME"));
			query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequestDetails, "SUBJECT"));
			query.addSelectColumn(Column.getColumn("AaaUser", "FULL_NAME"));
			query.addJoin(new Join(WFRuleConstants.ADSMRequests, WFRuleConstants.ADSMRequestDetails,new String[]{"REQUEST_ID"},new String[]{"REQUEST_ID"},1));
			// The requester is joined to the login and then the user to reach FULL_NAME.
			query.addJoin(new Join(WFRuleConstants.ADSMRequests, "AaaLogin",new String[]{"REQUESTER"},new String[]{"LOGIN_ID"},1));
			query.addJoin(new Join("AaaLogin", "AaaUser",new String[]{"USER_ID"},new String[]{"USER_ID"},1));
			RelationalAPI relAPI = RelationalAPI.getInstance();
			conn = (Connection) relAPI.getConnection();
			int chunkSize = 2000;
			int reqListSize = reqIdList.size();
			for(int index=0; index<reqListSize; index=index+chunkSize) {
				ArrayList<Long> subReqList = new ArrayList<Long>(reqIdList.subList(index, Math.min(index + chunkSize, reqListSize)));
				Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests,"REQUEST_ID"),subReqList.toArray(),QueryConstants.IN);
				query.setCriteria(criteria);
				dS = (DataSet) relAPI.executeQuery(query, conn);
				while(dS.next()){
					Hashtable reqDetails = new Hashtable();
					Long requestId = (Long) dS.getValue("REQUEST_ID");
					String requestorName = rb.getString((String)dS.getValue("FULL_NAME"));
					String creationTime = DateTimeUtil.formatDate((Long)dS.getValue("CREATION_TIME"), loginId);
					String reqMsg = MessageFormat.format(rb.getString("admp.workflow.viewrequest.attribname.requestor_who_and_what_time"),
							requestorName, creationTime);
					reqDetails.put("description", reqMsg);
					reqDetails.put("subject", (String)dS.getValue("SUBJECT"));
					requestDetailsHash.put(requestId, reqDetails);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dS, conn);
		}
		return requestDetailsHash;
	}//End of getRequestsDetails

    /**
     * Schedules a one-time execution of the request: works out the execution time, creates a
     * custom scheduler named WFReqExecTask_ plus the request id at that date, hour and minute,
     * marks the request scheduled with that time, and stores the mapping used when it runs.
     * Returns the execution time string. The execution value must yield a time, since an empty
     * string cannot become a Date here and nothing catches that.
     */
    public static String createWFRequestScheduleTask(Long requestId, String WFExecutionValue, Long loginId, String comment, Long preWFStatusId, String additionalActionsSt) {
	    String startingDate = "";
	    SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	    Hashtable customProp = new Hashtable();
	    String executionTime = getWFReqExecutionTime(WFExecutionValue);
	    // The time string is parsed back with the Date(String) constructor, then split into a
	    // yyyy-MM-dd start date and the hour and minute of day.
	    Date startsDate = new Date(executionTime);
	    startingDate = formatter1.format(startsDate);
        Calendar cal = Calendar.getInstance();
        cal.setTime(startsDate); // set the time in calendar
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        // repType repnone and skipFrequency 0 describe the custom schedule passed to
        // SchedulerHandler.
        customProp.put("repType", "repnone");
        customProp.put("skipFrequency", 0);
        customProp.put("startingDate", startingDate);
        Long scheduleId = SchedulerHandler.createScheduler("WFReqExecTask_"+requestId,"custom",hours,minutes,0,0,"WFRequestExecutionSchedule", customProp);
        
        out.log(Level.INFO, "createWFRequestScheduleTask - executionTime :: "+executionTime);
        // The request row is updated before the mapping row is inserted.
        updateWFRequestExecutionTime(requestId, executionTime); //updating the WF_EXECUTION_TIME column in ADSMRequests table
        updateWFReqestScheduleMapping(requestId, scheduleId, loginId, comment, preWFStatusId, additionalActionsSt);
        
        return executionTime;
    }

	/**
	 * Converts a delay choice or a typed date into dd-MMM-yyyy HH:mm:ss text. 30Minutes, 1Hour,
	 * 2Hours and 1Day add 30, 60, 120 or 1440 minutes to now; AfterdaysN adds N days, e.g.
	 * Afterdays3 gives 3*24*60 = 4320 minutes. Any other non-empty value is parsed as dd/MMM/yyyy
	 * hh:mm a. An empty or unparsable value gives an empty string.
	 */
	public static String getWFReqExecutionTime(String WFExecutionValue) {
		String executionTime = "";
		try {
		    SimpleDateFormat formatter1 = new SimpleDateFormat("dd/MMM/yyyy hh:mm a", Locale.US);
		    SimpleDateFormat formatter2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US);
		    Long timeInMinutes = 0L;
		    Date executeTime = null;
		    if(WFExecutionValue.equalsIgnoreCase("30Minutes")){//Minutes
		    	timeInMinutes = 30L;
		    } else if(WFExecutionValue.equalsIgnoreCase("1Hour")){//Hours
		    	timeInMinutes = 60L;
		    } else if(WFExecutionValue.equalsIgnoreCase("2Hours")){//Hours
		    	timeInMinutes = 120L;
		    } else if(WFExecutionValue.equalsIgnoreCase("1Day")){//Days
		    	timeInMinutes = 1440L;
		    } else if (WFExecutionValue.startsWith("Afterdays")) { // For N number of days case
		    	// substring(9) drops the nine characters of Afterdays and leaves the day count.
		    	long ndaysValue = Long.parseLong(WFExecutionValue.substring(9));
		    	System.out.println("getWFReqExecutionTime - N days value is :: "+ndaysValue);
	    		timeInMinutes = ndaysValue * 24 * 60 ;
	    	}
	    	// A zero delay, such as Afterdays0, falls through to the date parse, which fails for
	    	// that text and yields an empty string.
	    	if(timeInMinutes != 0){
		    	long ONE_MINUTE_IN_MILLIS=60000;//millisecs
		    	Calendar date = Calendar.getInstance();
		    	long currentTime = date.getTimeInMillis();
		    	executeTime = new Date(currentTime + (timeInMinutes * ONE_MINUTE_IN_MILLIS));
		    	
		    } else if(!WFExecutionValue.equals("")){
		    	executeTime = formatter1.parse(WFExecutionValue);
		    }
	    	if(executeTime != null){
	    		executionTime = formatter2.format(executeTime);
	    	}
		} catch (Exception e){
			e.printStackTrace();
		}
		return executionTime;
	}

	/**
	 * Stores the execution time on the request and sets its workflow status to SCHEDULED; a
	 * missing request is ignored.
	 */
	public static void updateWFRequestExecutionTime(Long requestId, String executionTime) {
	    try {
	    	DataObject dataObj = CommonUtil.getPersistence().get("ADSMRequests",
					new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, QueryConstants.EQUAL));
			if (!dataObj.isEmpty()) {
				Row r = dataObj.getFirstRow("ADSMRequests");
				r.set("WF_EXECUTION_TIME", executionTime);
				r.set("WORKFLOW_STATUS", WORKFLOW_STATUS_SCHEDULED);
				dataObj.updateRow(r);
				CommonUtil.getPersistence().update(dataObj);
			}
        } catch(Exception e){
	        e.printStackTrace();
        }
    }

	/**
	 * Inserts the mapping row that links the request to its scheduler, with the acting login,
	 * comment, previous workflow status and additional actions to use when it runs.
	 */
	public static void updateWFReqestScheduleMapping(Long requestId, Long scheduleId,
			Long loginId, String comment, Long preWFStatusId, String additionalActionsSt) {
	    try {
	    	DataObject reqDataObject = CommonUtil.getPersistence().constructDataObject();
			Row requestRow = new Row("WFRequestScheduleMapping");
			requestRow.set("REQUEST_ID", requestId);
			requestRow.set("SCHEDULE_ID", scheduleId);
			requestRow.set("LOGIN_ID",loginId);
			requestRow.set("COMMENT",comment);
			requestRow.set("PREV_WORKFLOW_STATUS",preWFStatusId);
			requestRow.set("ADDITIONAL_ACTIONS",additionalActionsSt);
			reqDataObject.addRow(requestRow);
			CommonUtil.getPersistence().add(reqDataObject);
        } catch(Exception e){
	        e.printStackTrace();
        }
    }

	/**
	 * Returns the first mapping row whose named column equals the value, or an empty Hashtable;
	 * columnName must be a column of WFRequestScheduleMapping.
	 */
	public static Hashtable getWFReqestScheduleMapping(String columnName, Long columnValue)
	{
		Hashtable requestDetails = new Hashtable();
		try{
			DataObject dataObj = CommonUtil.getPersistence().get("WFRequestScheduleMapping",
	    			new Criteria(Column.getColumn("WFRequestScheduleMapping", columnName), columnValue, 
						    			QueryConstants.EQUAL));
		    	if (!dataObj.isEmpty()) {
		    	    Row r = dataObj.getFirstRow("WFRequestScheduleMapping");
		    	    requestDetails.put("REQUEST_ID", r.get("REQUEST_ID"));
		    	    requestDetails.put("SCHEDULE_ID", r.get("SCHEDULE_ID"));
		    	    requestDetails.put("LOGIN_ID", r.get("LOGIN_ID"));
		    	    requestDetails.put("COMMENT", r.get("COMMENT"));
		    	    requestDetails.put("PREV_WORKFLOW_STATUS", r.get("PREV_WORKFLOW_STATUS"));
		    	    requestDetails.put("ADDITIONAL_ACTIONS", r.get("ADDITIONAL_ACTIONS"));
		    	}
	    }catch(Exception e){
	        e.printStackTrace();
	    }
	    return requestDetails;
	}

	/**
	 * Writes the new SCHEDULE_TIME into every Task_Input row of the scheduler in a single update
	 * query.
	 */
	public static void updateTaskInputSchedulerTime(Long scheduleId, String executionTime) {
		try {
			UpdateQuery uq = new UpdateQueryImpl("Task_Input");
			uq.setUpdateColumn("SCHEDULE_TIME", executionTime);
			uq.setCriteria(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			DataAccess.update(uq);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reassigns every workflow scheduler mapping owned by one of the logins to the admin login and
	 * writes them in one update.
	 */
	public static void changeOwnerForAllWFSchedulers(Long[] loginIds) {
	    try {
            	Criteria crit = new Criteria(Column.getColumn("WFRequestScheduleMapping", "LOGIN_ID"), loginIds, QueryConstants.IN);		
            	DataObject dataObj = CommonUtil.getPersistence().get("WFRequestScheduleMapping", crit);
            	Iterator it = dataObj.getRows("WFRequestScheduleMapping");
            	while (it.hasNext()) {
            	    Row row = (Row) it.next();
            	    row.set("LOGIN_ID", CommonUtil.ADMIN_LOGIN_ID);
            	    dataObj.updateRow(row);
            	}
            CommonUtil.getPersistence().update(dataObj);
            out.log(Level.INFO, "Workflow request Schedulers created by loginIds : "+Arrays.toString(loginIds) + " successfully moved to admin");
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Moves the next successive task of an automation relative to scheduleTime: walks the
	 * successive schedule ids, takes the first one greater than scheduleId, adds the delay from
	 * the time summary at the same index, and updates both scheduler and history. Requests without
	 * a management policy only log. scheduleIdList and timeSummaryList must line up by index.
	 */
	public static void scheduleNextSuccessiveTask(Long requestId, Long scheduleId, Long scheduleTime, Long reqMonitorId) {
		try{
			Long automationId = AutomationUtil.getAutomationIdForRequest(requestId);
			Long autoPolicyId =  AutomationUtil.getMgmtPolicyId(automationId);
			if(autoPolicyId !=null){
			    Long parentScheduleId = AutomationUtil.getSchedulerId(automationId);
				ArrayList<Long> scheduleIdList  = AutomationUtil.getSuccessiveTaskScheduleIdList(reqMonitorId,parentScheduleId);
				ArrayList<String> timeSummaryList = AutomationUtil.getTimeSummaryList(autoPolicyId);
				for(int i=0;i<scheduleIdList.size();i++){
					// Only the first later schedule is moved; break stops after it. With ids 10,
					// 20 and 30 and scheduleId 10, only 20 moves.
					if(scheduleIdList.get(i)>scheduleId){
						scheduleTime = getSuccessiveTaskExecutionTime(timeSummaryList.get(i),scheduleTime);
						SchedulerUtil.updateNextScheduleTime(scheduleIdList.get(i),scheduleTime);
						updateSuccessiveTaskScheduleHistoryTime(scheduleIdList.get(i),scheduleTime);
						break;
					}
				}
			}else{
				out.log(Level.INFO, "Workflow request or Automation without any successive task");
			}
		}catch(Exception e){
			  out.log(Level.INFO, "Error in scheduling the next successive task");
			  e.printStackTrace();
		}
	}

	/**
	 * Stores the new time as text in TIME_SUMMARY of the time-based automation row for the
	 * scheduler.
	 */
	public static void updateSuccessiveTaskScheduleHistoryTime(Long scheduleId, Long time) {
	    try {
        	DataObject dataObj = CommonUtil.getPersistence().get("ADSMTIMEBASEDAUTOMATION",
        			new Criteria(Column.getColumn("ADSMTIMEBASEDAUTOMATION", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        	if (!dataObj.isEmpty()) {
        	    Row r = dataObj.getFirstRow("ADSMTIMEBASEDAUTOMATION");
        	    r.set("TIME_SUMMARY",getTimeString(time));
        	    dataObj.updateRow(r);
        		CommonUtil.getPersistence().update(dataObj);
        	}
        }catch(Exception e){
	        e.printStackTrace();
        }
    }

	/**
	 * Formats the time as the Date1 text followed by hour and minute without padding, e.g. 9 hours
	 * 5 minutes becomes 9:5. Returns null on failure.
	 */
	public static String getTimeString(Long time){
		String stringTime = null;
		try{
			Calendar curTaskCalendar = Calendar.getInstance();
            curTaskCalendar.setTimeInMillis(time);
            CalendarRowConfig.Date1 date = new CalendarRowConfig.Date1(curTaskCalendar.get(Calendar.DATE), curTaskCalendar.get(Calendar.MONTH), curTaskCalendar.get(Calendar.YEAR));
            stringTime = date.toString() + " " + curTaskCalendar.get(Calendar.HOUR_OF_DAY) + ":" + curTaskCalendar.get(Calendar.MINUTE);
		}catch(Exception e){
			e.printStackTrace();
		}
		return stringTime;
	}

	/*
	 * The time summary is a JSON object whose first key names the unit (days, hours or minutes)
	 * and whose value is the amount to add to the schedule time.
	 */
	public static Long getSuccessiveTaskExecutionTime(String timeSummary, Long scheduleTime)
	{
		// Only the first key is read. A days value of 2 adds 2*24*3600000 = 172800000 ms to
		// scheduleTime. An unknown unit, an empty object or bad JSON returns 0 rather than
		// scheduleTime.
		Long time = 0L;
		String timeType = null;
		String timeValue = null;
		try {
			JSONObject obj = new JSONObject(timeSummary);
			Iterator<String> keys = obj.keys();
			if(keys.hasNext()){
				String key = keys.next();
				timeType = key;
				timeValue = obj.get(key).toString();
			}
			if(timeType.equalsIgnoreCase("admp.reports.user_reports.logonhour_report.reportinput.days"))
				time = scheduleTime + Long.parseLong(timeValue) * 24L * 3600000L;
			else if(timeType.equalsIgnoreCase("admp.date_picker.common.text_hours"))
				time = scheduleTime + Long.parseLong(timeValue) * 3600000L;
			else if(timeType.equalsIgnoreCase("admp.date_picker.common.text_minutes"))
				time = scheduleTime + Long.parseLong(timeValue) * 60000L;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return time;
	}

	/**
	 * Collects the login names and passwords of the objects of one creation id. The search
	 * profile's key columns plus SAM_ACCOUNT_NAME, PASSWORD and DISTINGUISHED_NAME are read from
	 * the naming attributes; passwords are comma-joined and every other non-null value becomes an
	 * OR condition for finding the existing users in the domain. Results go under resource-key map
	 * keys.
	 */
	public static HashMap getUserObjectDetails(Long objectCreationId, String domainName)
	{
		HashMap prop = new HashMap();
		try {
			String samAccountName = "";
			String password = "";
			ArrayList columns = SearchProfileHandler.getColumnsList("ADSMSPSearchColumns", SearchProfileConstants.AUTOMATION_CSV_KEY_ATTRIBUTES_SEARCH_PROFILE_ID,1);
			columns.add("SAM_ACCOUNT_NAME");
			columns.add("PASSWORD");
			columns.add("DISTINGUISHED_NAME");
			Criteria criteria = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"), objectCreationId, 0);
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"));
			for(Object column: columns){
				query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", (String)column));
			}

			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()){
				Iterator it = dataObject.getRows("ADSMAUNamingAttributes");
				List<Criteria> criteriaList = new ArrayList<Criteria>();
				while(it.hasNext()){
					Row r = (Row)it.next();
					for(Object column: columns){
						String columnName = (String)column;
						if(r.get(columnName)!=null){
							String value = (String)r.get(columnName);
							// Passwords are comma-joined in row order and are not used as search
							// conditions.
							if(columnName.equals("PASSWORD")){
								if(!password.equals(""))
									password = password+","+value;
								else
									password = value;
							}
							else {
								/* Wrap the GUID in curly braces when it does not already contain a left curly brace
								 */
								if(columnName.equals("OBJECT_GUID")){
									boolean isPresent = value.contains(Character.toString('{'));
									if(!isPresent)
									{
										value = '{' + value + '}';
									}		
								}
								criteriaList.add(new Criteria(Column.getColumn("ADSMUserGeneralDetails", columnName), value, 0));
							}
						}
					}
				}
				// parseUserNameMacro needs at least one condition, so it is only called when the
				// list is non-empty.
				if(!criteriaList.isEmpty()){
					samAccountName = parseUserNameMacro(criteriaList,domainName);
				}
				// The user name key is set only when a name was found; the password key is set
				// even when no password was read.
				if(!samAccountName.equals(""))
					prop.put("jsp.login.user_name", samAccountName);
				prop.put("admp.common.attrib_disp_name.password",password);
			}
		}catch(DataAccessException e){
			e.printStackTrace();
		}
		return prop;
	}

	/**
	 * Returns a map from USER_INDEX, as a string, to that user's details: login name, password,
	 * mail and mobile. Each naming attribute row, joined with the general details on
	 * SAM_ACCOUNT_NAME, adds OR conditions from its names and GUID; the existing user in the
	 * domain is then looked up to take its stored name and e-mail address.
	 */
	public static HashMap getEachUserObjectDetails(Long objectCreationId, String domainName)
	{
		HashMap userProperties = new HashMap();
		try {
			String samAccountName = "";
			String password = "";
			String fullName = "",logonName ="";
			String mail = "", manager = "";
			String mobile = "", objectGUID = "";
			String dName = "";
			List<Criteria> criteriaList = new ArrayList<Criteria>();
			Criteria criteria = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"), objectCreationId, 0);
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
			query.addJoin(new Join("ADSMAUNamingAttributes" , "ADSMUserGeneralDetails", new String[]{"SAM_ACCOUNT_NAME"}, new String[] {"SAM_ACCOUNT_NAME"}, 2));
			query.setCriteria(criteria);

			query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"));
			query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "SAM_ACCOUNT_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "PASSWORD"));
			query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "LOGON_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "FULL_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "DISTINGUISHED_NAME"));

			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator iterator = dataObject.getRows("ADSMAUNamingAttributes");
			Row r;
			Criteria crit = null;
			while(iterator.hasNext())
			{
				r = (Row) iterator.next();
				Long userIndex = (Long) r.get("USER_INDEX");

				// Each user index gets its own map, created the first time the index is seen.
				if(!userProperties.containsKey(userIndex.toString()))
					userProperties.put(userIndex.toString(), new HashMap());

				HashMap prop = (HashMap) userProperties.get(userIndex.toString());
						if( r.get("SAM_ACCOUNT_NAME") != null )
						{
							samAccountName = (String) r.get("SAM_ACCOUNT_NAME");
							criteriaList.add(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"), samAccountName, 0));
						}
						if( r.get("PASSWORD") != null )
							password = (String) r.get("PASSWORD");
						if( r.get("FULL_NAME") != null )
						{
							fullName = (String) r.get("FULL_NAME");
							criteriaList.add(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "FULL_NAME"), fullName, 0));
						}
						if( r.get("LOGON_NAME") != null )
						{
							logonName = (String) r.get("LOGON_NAME");
							criteriaList.add(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "LOGON_NAME"), logonName, 0));
						}
						if( r.get("MOBILE") != null )
							mobile = (String) r.get("MOBILE");
						if( r.get("OBJECT_GUID") != null )
						{
							String str = (String) r.get("OBJECT_GUID");
							/* Wrap the GUID in curly braces when it does not already contain a left curly brace
							 */
							boolean isPresent = str.contains(Character.toString('{'));
							if(isPresent)
								objectGUID = (String) r.get("OBJECT_GUID");
							else 
							{
								objectGUID = '{' + (String)r.get("OBJECT_GUID") + '}';
							}
							criteriaList.add(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"), objectGUID, 0));
						}
						if( r.get("DISTINGUISHED_NAME") != null )
						{
							dName = (String) r.get("DISTINGUISHED_NAME");
							criteriaList.add(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"), dName, 0));
						}
						for(Criteria c: criteriaList){
							if(crit==null)
								crit = c;
							else
								crit = crit.or(c);
						}

						// The OR of name conditions is ANDed with IS_DELETED 1 and the domain, the
						// same filter parseUserNameMacro uses.
						crit = crit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails","IS_DELETED"),1,0));
						crit = crit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, 0));
						DataObject dataobj = CommonUtil.getPersistence().get("ADSMUserGeneralDetails", crit);
						if(!dataobj.isEmpty()){
							Iterator it = dataobj.getRows("ADSMUserGeneralDetails");
							while(it.hasNext()){
								Row row = (Row)it.next();
								samAccountName = (String)row.get("SAM_ACCOUNT_NAME");
								if(row.get("EMAIL_ADDRESS")!=null)
									mail = (String)row.get("EMAIL_ADDRESS");
							}

						}

						if(!samAccountName.equals(""))
							prop.put("jsp.login.user_name", samAccountName);
						prop.put("admp.common.attrib_disp_name.password",password);
						prop.put("mail", mail);
						prop.put("mobile", mobile);
					}
		}catch(DataAccessException e){
			e.printStackTrace();
		}

		return userProperties;

	}

	/**
	 * ORs the conditions, restricts them to IS_DELETED 1 in the domain, and returns the matching
	 * SAM account names joined by commas, e.g. a,b. The list must not be empty: a null criteria
	 * makes the and call throw, and only DataAccessException is caught.
	 */
	public static String parseUserNameMacro(List<Criteria> criteriaList, String domainName){
		String samAccountName = "";
		Criteria crit =null; 
		try{
			for(Criteria c: criteriaList){
				if(crit==null)
					crit = c;
				else
					crit = crit.or(c);
			}
			crit = crit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails","IS_DELETED"),1,0));
			crit = crit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, 0));
			DataObject dataobj = CommonUtil.getPersistence().get("ADSMUserGeneralDetails", crit);
			if(!dataobj.isEmpty()){
				Iterator iterator = dataobj.getRows("ADSMUserGeneralDetails");
				while(iterator.hasNext()){
					Row row = (Row)iterator.next();
					if(!samAccountName.equals(""))
						samAccountName = samAccountName+","+(String)row.get("SAM_ACCOUNT_NAME");
					else
						samAccountName = (String)row.get("SAM_ACCOUNT_NAME");	
				}

			}
		}catch(DataAccessException e){
			e.printStackTrace();
		}
		return samAccountName;
	}

	/**
	 * Returns the REQUEST_ACTION of the monitor task, or null when the task is missing.
	 */
	public static Long getRequestActionId(Long requestMonitorTaskId)
	{
		Long actionId = null;
		try{
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMReqMonitorTask", new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), requestMonitorTaskId, 0));
			Row row = dataObject.getRow("ADSMReqMonitorTask");
			if(row!=null){
				actionId = (Long)row.get("REQUEST_ACTION");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return actionId;
	}

	/**
	 * Returns SUB_CATEGORY of the action, or null on failure.
	 */
	public static Integer getSubCategoryFromWFActionId(Long actionId){
		Integer subcategory = null;
		try{
			DataObject dataObj = DataAccess.get(AutomationConstants.ADSMWorkFlowActions,new Criteria(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "WF_ACTION_ID"),actionId,0));		
			subcategory = (Integer)dataObj.getFirstValue(AutomationConstants.ADSMWorkFlowActions, "SUB_CATEGORY");
		}
		catch(Exception e){
			e.printStackTrace();
		}		
		return subcategory;
	}

	/**
	 * Returns CATEGORY of the action, or null on failure.
	 */
	public static Integer getCategoryFromWFActionId(Long actionId)
	{
		Integer category = null;
		try {
			DataObject dataObj = DataAccess.get(AutomationConstants.ADSMWorkFlowActions,new Criteria(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "WF_ACTION_ID"),actionId,0));
			category = (Integer)dataObj.getFirstValue(AutomationConstants.ADSMWorkFlowActions, "CATEGORY");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return category;
	}

	/**
	 * Adds certification entries of a task to timeVsHistory, keyed by time: one per certification
	 * map with date and time in the login's format, an approved, revoked or pending action text
	 * with the detail row count, and a table of certified objects. Entries with no objects are not
	 * added. list is cloned per entry, so the column added here does not change the caller's list.
	 */
	public static void getCertifiedObjectHistory(JSONObject timeVsHistory, Long requestId, Long loginId, Long taskDetailId, Long reqActionId, String taskName, ArrayList<HashMap> list, AdventNetResourceBundle rb){
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_MAP));
			selectQuery.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_MAP, "*"));
			selectQuery.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS, "*"));
			// The join repeats a map row per detail row, so map ids already handled are skipped
			// below.
			selectQuery.addJoin(new Join(Table.getTable(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_MAP), Table.getTable(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS), new String[]{"TASK_OBJECT_ID_MAP"}, new String[]{"TASK_OBJECT_ID_MAP"}, 2));
			selectQuery.setCriteria(new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_MAP, "REQ_MONITOR_TASK_ID"), taskDetailId, 0));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

			Iterator iterator = dataObject.getRows(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_MAP);
			ArrayList<Long> taskObjectIdMaps = new ArrayList<Long>();
			ArrayList<Long> modifiedTime = new  ArrayList<Long>();
			while(iterator.hasNext())
			{
				String auditMessage = "";
				JSONObject objectHistory = new JSONObject();
				Row reqMonitorIdMapRow = (Row)iterator.next();
				Long taskObjectIdMap = (Long)reqMonitorIdMapRow.get("TASK_OBJECT_ID_MAP");
				if(taskObjectIdMaps.contains(taskObjectIdMap))
				 continue;
				taskObjectIdMaps.add(taskObjectIdMap);
				String techName =  rb.getString((String)reqMonitorIdMapRow.get("TECHNICIAN_NAME"));
				Long time = (Long)reqMonitorIdMapRow.get("MODIFIED_TIME");
				Hashtable dateTimeFormat = DateTimeUtil.getDateTimeFormats(loginId);
				String dateFormat = (String) dateTimeFormat.get("dateFormat");
				String timeFormat = (String) dateTimeFormat.get("timeFormat");
				Format formatter = new SimpleDateFormat(dateFormat);
				String date = formatter.format(new Date(time));
				Format timeFormatter = new SimpleDateFormat(timeFormat);
				String timeDetail = timeFormatter.format(new Date(time));
				Row reqMonitorDetailsRow = dataObject.getRow(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS, new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_MAP, "TASK_OBJECT_ID_MAP"),taskObjectIdMap,0));
				String comments = (String)reqMonitorDetailsRow.get("COMMENTS");
				Integer certificationStatus = (Integer)reqMonitorDetailsRow.get("CERTIFICATION_STATUS");
				Criteria criteria = new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_MAP, "TASK_OBJECT_ID_MAP"),taskObjectIdMap,0);
				// count is the number of detail rows under this map, used in the approved or
				// revoked text.
				Integer count = DBUtil.getCount(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS, dataObject, criteria);
				Integer attributeId = 0;
				boolean hasData = false;
				Hashtable multipleValuesSids = new Hashtable();
				ArrayList<HashMap> list1 = (ArrayList)list.clone();
				HashMap revokeValColumn = new HashMap();
				ArrayList reportlist =  WorkFlow.getReqMonitorTaskAccObjectDetails(taskObjectIdMap, requestId, reqActionId, -1, 0, attributeId, list1, "false", multipleValuesSids, Boolean.FALSE, null, false, taskDetailId);
				// For access certification result flows the revoked resource history is not
				// fetched, and the modified column keeps its plain value.
				boolean isACCResultFlow = ACCConstants.ACC_RESULT_FLOW_ACTION_IDS.contains(reqActionId);
				JSONObject certResourceValueList = isACCResultFlow ? new JSONObject() : WorkFlow.getRevokedResourcesHistory(taskObjectIdMap, null);
				objectHistory.put("date",date);
				objectHistory.put("time",timeDetail);
				if(certificationStatus.equals(ACCConstants.APPROVED_STATUS))
				{
					objectHistory.put("action",MessageFormat.format(rb.getString("admp.workflow.object_history.access_status_approved"),count));
					objectHistory.put("actionTypeClass","admp-green-txt");
				}
				else if(certificationStatus.equals(ACCConstants.REVOKED_STATUS))
				{
					objectHistory.put("action",MessageFormat.format(rb.getString("admp.workflow.object_history.access_status_revoked"),count));
					objectHistory.put("actionTypeClass","error-txt");
				}
				else
				{
					objectHistory.put("action", rb.getString("admp.workflow.object_history.status_pending_by"));
					objectHistory.put("actionTypeClass","link-yellow");
				}
				// An extra column lists the modified access of each object; its cells come from
				// the revoked resources keyed by the object's GUID.
				revokeValColumn = new HashMap();
				revokeValColumn.put("ATTRIB_LDAP_NAME", "ModifiedObjects");
				revokeValColumn.put("ATTRIB_DISP_NAME",rb.getString("admp.workflow.object_history.modified_access_disp_name"));
				revokeValColumn.put("ATTRIB_COLUMN_NAME", "MODIFIED_OBJ");
				revokeValColumn.put("ATTRIB_ID",1101455);
				revokeValColumn.put("RELATIONAL_TYPE",0);
				list1.add(revokeValColumn);
				objectHistory.put("requestorName",techName);
				objectHistory.put("auditMessage",auditMessage);
				objectHistory.put("comments",comments);
				objectHistory.put("imgPath","emberapp/assets/images/avatar.png");
				objectHistory.put("taskName",taskName);
				JSONObject moreDetails = new JSONObject();
				JSONArray colData = new JSONArray();
				JSONArray tableData = new JSONArray();
				if(reportlist.size()!=0)
				{
				hasData = true;
				}
				if( hasData )
				{  		
					// Integer division: 3 columns give 33% each, 4 give 25%.
					int columnWidth = 100/list1.size();
					for(int i=0; i<list1.size(); i++)
					{
						JSONObject colObj = new JSONObject();
						colObj.put("colWidth",columnWidth+"%");
						HashMap attributeProp = list1.get(i);
						String column = (String)attributeProp.get("ATTRIB_COLUMN_NAME");
						if(!(column.equals("OBJECT_GUID") || column.equals("MESSAGE")))
						{
							String dispName = rb.getString((String)attributeProp.get("ATTRIB_DISP_NAME"));
							colObj.put("columnName",column);
							colObj.put("columnDispName",dispName);
							colData.put(colObj);
						}
					}
					for(int i=0 ; i<reportlist.size() ; i++)
					{
						JSONObject tableObj = new JSONObject();
						HashMap prop = (HashMap)reportlist.get(i);
						String guidValue = (String)prop.get("OBJECT_GUID");
						for(int j=0 ; j<list1.size(); j++)
						{
							HashMap attributeProp = list1.get(j);
							String column = (String)attributeProp.get("ATTRIB_COLUMN_NAME");
							Integer attId = (Integer)attributeProp.get("ATTRIB_ID");
							String val = (String)prop.get(attId);
							if(val == null )
								{
									val = "-";
								}
							else
							{
								val = rb.getString(val);

							}
							if(column.equals("MODIFIED_OBJ") && !isACCResultFlow)
							{
								tableObj.put(column,certResourceValueList.optJSONArray(guidValue));
							}
							else if(column.equals("OBJECT_GUID") || column.equals("MESSAGE"))
							{
							tableObj.put(column,val);
							}
							else
							tableObj.put(column,val);
						}
						tableData.put(tableObj);
					}
					moreDetails.put("cols",colData);
					moreDetails.put("data",tableData);
					objectHistory.put("moreDetails",moreDetails);
					// If another entry from this method already used the time, the key is moved 10
					// ms later so both stay in timeVsHistory.
					if(modifiedTime.contains(time))
					{
						time = time+10;
					}
					modifiedTime.add(time);
					timeVsHistory.put(time.toString(),objectHistory);
				}

			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

    /**
     * Builds the object history of one task as a JSON object keyed by time in milliseconds.
     * Removal and modification entries from the monitor tables are read only for monitor-flow
     * requests, split into a plain path and a permission-data path; CSV import changes are read
     * for every request; certification entries are added when asked. Entries with the same time
     * replace each other, except deleted-object rows that merge into one table.
     */
    public static JSONObject getObjectHistory(Long requestId, Long reqActionId, Long taskDetailsId, AdventNetResourceBundle rb, Long loginId, String taskName, boolean getCertificationHistoy) throws Exception {
        JSONObject timeVsHistory = new JSONObject();

        try {
            Integer reportId = ReportsUtil.getRequestReportId(reqActionId);
            boolean isReqMonitorFollow = WorkFlowUtil.isReqMonitorFollow(requestId);
            DataObject dataObject = null;
            ArrayList<HashMap> list = new ArrayList();
            boolean isCsvImportActionType = false;
            boolean isCVCRequest = isCVCRequest(reqActionId);
            // Create user, modify user attributes, create group, create contact, modify user and
            // bulk user creation keep their history in the CSV import tables, so they skip the
            // first branch below.
            if (reqActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || (reqActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0) || reqActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 || (reqActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0)|| (reqActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0)|| (reqActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0)) {
                isCsvImportActionType = true;
            }
            // Outside the monitor flow dataObject stays null and only the CSV import and
            // certification parts can add entries.
            if (isReqMonitorFollow) {
                // Columns come from the modified columns of the report for O365 actions, from
                // fixed certification column lists for revoke actions, and from the request's
                // default view otherwise.
                if (reqActionId != null && Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(reqActionId)) {
                        list = WFAttributeHandler.getInstance().getModifiedColumns(reportId, false, false);
                } else if (ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(reqActionId)) {
                    ArrayList attributeList = ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(reqActionId) ? new ArrayList(ACCConstants.O365_GROUP_ACC_DEFAULT_VIEW_REQUEST_COLUMNS) : new ArrayList(ACCConstants.O365_ACC_DEFAULT_VIEW_REQUEST_COLUMNS);
                    list = WFAttributeHandler.getDefaultViewRequestColumnList(attributeList, false);
                } else {
                    list = WFAttributeHandler.getInstance().getDefaultViewRequestColumnList(requestId);
                }
                if (isCVCRequest) {
                    dataObject = WorkFlowUtil.getObjectHistoryDOForCVCRequest(taskDetailsId);
                } else {
                    Hashtable hash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
                    Boolean isMacroBasedTech = (Boolean) hash.get("IS_ASSIGNED_BY_MACRO");
                    dataObject = WorkFlowUtil.getObjectHistoryDO(taskDetailsId, isMacroBasedTech, loginId);
                }

            }
            if (!isCsvImportActionType && !isCVCRequest) {
                // Photo modification requests are excluded from the removal history.
                if (dataObject != null && !dataObject.isEmpty() && reqActionId.compareTo(MODIFY_PHOTO_ACTION_ID) != 0) {

                    Iterator iterator = dataObject.getRows("ReqMonitorTaskRemovedGUIDMap");

                    String auditMessage = "";

                    while (iterator.hasNext()) {
                        JSONObject objectHistory = new JSONObject();

                        Row row = (Row) iterator.next();

                        String techName = rb.getString((String) row.get("TECHNICIAN_NAME"));
                        Integer boardId = (Integer) row.get("BOARD_ID");
                        Long time = (Long) row.get("DELETED_TIME");
                        Hashtable dateTimeFormat = DateTimeUtil.getDateTimeFormats(loginId);
                        String dateFormat = (String) dateTimeFormat.get("dateFormat");
                        String timeFormat = (String) dateTimeFormat.get("timeFormat");
                        Format formatter = new SimpleDateFormat(dateFormat);
                        String date = formatter.format(new Date(time));
                        SimpleDateFormat timeFormatter = new SimpleDateFormat(timeFormat);
                        timeFormatter.setTimeZone(TimeZone.getTimeZone((String) dateTimeFormat.get("timeZone")));
                        String timeDetail = timeFormatter.format(new Date(time));
                        Long deleteMapId = (Long) row.get("REMOVED_GUID_MAP_ID");
                        String comments = (String) row.get("REMARKS");
                        Criteria c = new Criteria(Column.getColumn("ReqMonitorTaskRemovedGUID", "REMOVED_GUID_MAP_ID"), deleteMapId, 0);
                        // count is the number of GUIDs removed under this map row, shown in the
                        // audit text.
                        Integer count = DBUtil.getCount("ReqMonitorTaskRemovedGUID", dataObject, c);
                        Iterator addExeModIt =dataObject.getRows("ReqAddExeActionModDetails", new Criteria(Column.getColumn("CVCReqModifiedObjIndex", "REMOVED_GUID_MAP_ID"), deleteMapId, 0));
                        // Board ids 2, 3, 4 and 0 pick the reviewing, approving, executing and
                        // resending texts; any other board id uses the yet to execute text.
                        if (boardId.compareTo(2) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.revewing_deleted_object"), count);
                        } else if (boardId.compareTo(3) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.approving_deleted_object"), count);
                        } else if (boardId.compareTo(4) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.executing_removed_object"), count);
                        } else if (boardId.compareTo(0) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.resending_deleted_object"), count);
                        } else {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.yet_to_execute_task_deleted_object"), count);
                        }
                        boolean isAccFlow = ACCConstants.ACC_RESULT_FLOW_ACTION_IDS.contains(reqActionId);
                        Integer attributeId = 0;
                        Hashtable multipleValuesSids = new Hashtable();
                        // The column list is cloned so the report helper can change it per entry
                        // without affecting other entries.
                        ArrayList<HashMap> list1 = (ArrayList) list.clone();
                        ArrayList reportlist = WorkFlow.getReqMonitorTaskRemovedGuidList(deleteMapId, requestId, reqActionId, -1, 0, attributeId, list1, "false", multipleValuesSids, Boolean.FALSE);
                        objectHistory.put("date", date);
                        objectHistory.put("time", timeDetail);
                        objectHistory.put("action", rb.getString("admp.workflow.object_history.status_removed"));
                        objectHistory.put("actionTypeClass", "error-txt");
                        objectHistory.put("requestorName", techName);
                        objectHistory.put("auditMessage", auditMessage);
                        objectHistory.put("comments", comments);
                        objectHistory.put("imgPath", "emberapp/assets/images/avatar.png");
                        objectHistory.put("taskName", taskName);
                        JSONObject moreDetails = new JSONObject();
                        JSONArray colData = new JSONArray();
                        JSONArray tableData = new JSONArray();
                        boolean hasData= false;
                        if(reportlist.size() != 0){
                            hasData = true;
                        }
                        // For access certification flows with no object rows, the removed GUIDs
                        // are appended to the comments and the entry is stored without a table.
                        if (isAccFlow && !hasData) {
                            StringBuffer additionalCmt = new StringBuffer();
                            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskRemovedGUID", "REMOVED_GUID_MAP_ID"), deleteMapId, 0);
                            DataObject dataObject1 = CommonUtil.getPersistence().get("ReqMonitorTaskRemovedGUID", criteria);
                            Iterator<Row> it = dataObject1.getRows("ReqMonitorTaskRemovedGUID");
                            while (it.hasNext()) {
                                Row deleteGuidRow = it.next();
                                if (additionalCmt.length() != 0) {
                                    additionalCmt.append(",");
                                }
                                additionalCmt.append(deleteGuidRow.get("OBJECT_GUID"));
                            }
                            comments = comments + " : " + additionalCmt.toString();
                            objectHistory.put("comments", comments);
                            timeVsHistory.put(time.toString(), objectHistory);
                        }
                        // Additional execution changes turn the entry into a modification and
                        // replace the table with three fixed attribute columns read straight from
                        // those rows.
                        if (addExeModIt.hasNext()) {
                            hasData = true;
                            objectHistory.put("actionTypeClass", "green-txt");
                            objectHistory.put("action", rb.getString("admp.common.attrib_disp_name.modified"));
                            if (boardId.compareTo(2) == 0) {
                                auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.revewing_modified"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                            } else if (boardId.compareTo(3) == 0) {
                                auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.approving_modified"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                            } else if (boardId.compareTo(4) == 0) {
                                auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.executing_modified"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                            } else if (boardId.compareTo(0) == 0) {
                                auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.resending_modified_by_hdt"), count);
                            } else {
                                auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.yet_to_execute_task_modified_by_hdt"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                            }
                            objectHistory.put("auditMessage", auditMessage);
                            reportlist = new ArrayList();
                            ArrayList<String> attribList = new ArrayList();
                            attribList.add("50510");
                            attribList.add("50511");
                            attribList.add("50512");
                            WFAttributeHandler.getInstance();
                            list1 = WFAttributeHandler.getDefaultViewRequestColumnList(attribList,false);
                            while (addExeModIt.hasNext()) {
                                Row addExeRow = (Row) addExeModIt.next();
                                Long actionId = (Long) addExeRow.get("ACTION_ID");
                                HashMap resultHash = new HashMap();
                                for (HashMap attibuteMap : list1) {
                                    String columnName = (String) attibuteMap.get("ATTRIB_COLUMN_NAME");
                                    Integer attributeIdd = (Integer) attibuteMap.get("ATTRIB_ID");
                                    Object value = addExeRow.get(columnName);
                                    resultHash.put(attributeIdd, value);
                                }
                                resultHash.put("ACTION_ID", actionId);
                                reportlist.add(resultHash);
                            }
                        }
                        // Entries reach timeVsHistory here only when they have rows, apart from
                        // the certification-flow case above.
                        if(hasData){
                            int guid_attId = 0;
                            // Column widths split 100% evenly by integer division; GUID and
                            // MESSAGE get no header but still fill table cells.
                            int columnWidth = 100/list1.size();
                            for (int i = 0; i < list1.size(); i++) {
                                JSONObject colObj = new JSONObject();
                                colObj.put("colWidth",columnWidth+"%");
                                HashMap attributeProp = list1.get(i);
                                String column = (String) attributeProp.get("ATTRIB_COLUMN_NAME");
                                if (column.equals("OBJECT_GUID") || column.equals("MESSAGE")) {
                                    continue;
                                }
                                String dispName = rb.getString((String) attributeProp.get("ATTRIB_DISP_NAME"));
                                colObj.put("columnName", column);
                                colObj.put("columnDispName", dispName);
                                colData.put(colObj);
                            }
                            for (int i = 0; i < reportlist.size(); i++) {
                                JSONObject tableObj = new JSONObject();
                                HashMap prop = (HashMap) reportlist.get(i);
                                for (int j = 0; j < list1.size(); j++) {
                                    HashMap attributeProp = list1.get(j);
                                    String column = (String) attributeProp.get("ATTRIB_COLUMN_NAME");
                                    Integer attId = (Integer) attributeProp.get("ATTRIB_ID");
                                    String val = (String) prop.get(attId);
                                    // Missing values show as a dash; present values pass through
                                    // the resource bundle so stored keys are translated.
                                    if (val == null) {
                                        val = "-";
                                    } else {
                                        val = rb.getString(val);
                                    }
                                    if (column.equals("OBJECT_GUID") || column.equals("MESSAGE")) {
                                        tableObj.put(column, val);
                                    } else if (column.equalsIgnoreCase("LICENSES") || column.equalsIgnoreCase("SERVICES")) {
                                        String guidValue = (String) prop.get("OBJECT_GUID");
                                        Hashtable multipleValues = (Hashtable) multipleValuesSids.get(guidValue);
                                        ArrayList licenceValues = (ArrayList) multipleValues.get(17018);
                                        ArrayList uniqueLicenseValues = new ArrayList();
                                        ArrayList spValues = (ArrayList) multipleValues.get(17019);
                                        if (licenceValues != null) {
                                            Set<String> s = new LinkedHashSet(licenceValues);
                                            uniqueLicenseValues.addAll(s);
                                        }

                                        if (licenceValues != null && !uniqueLicenseValues.isEmpty() && !uniqueLicenseValues.contains("-")) {
                                            if (column.equalsIgnoreCase("LICENSES") && uniqueLicenseValues.size() == 1) {
                                                String skuEntry = O365MgmtHandler.getDispNameForWAADAccountSKU((String) uniqueLicenseValues.get(0));
                                                rb.getString(skuEntry);
                                            } else if (column.equalsIgnoreCase("SERVICES") && spValues.size() == 1) {
                                                String spEntry = O365MgmtHandler.getDisplayNameForWAADServicePlan((String) spValues.get(0));
                                                rb.getString(spEntry);
                                            }
                                        }
                                    } else if (column.endsWith("_ADDITIONAL_ACTION_VALUE")) {
                                        // Additional action values are decoded by action: 1, 2 and
                                        // 3 hold durations shown through getDurationDescription,
                                        // and 4 holds JSON of key to array, shown as key(a,b), so
                                        // {"K":["a","b"]} becomes K(a,b). Text that is not JSON is
                                        // kept as it is.
                                        if(prop.get("ACTION_ID")!=null){
                                            Long actionId = (Long) prop.get("ACTION_ID");
                                            if (actionId.equals((long) 2) || actionId.equals((long) 3) || actionId.equals((long) 1)) {
                                                val = WorkFlowUtil.getDurationDescription(val, rb);
                                            } else if (actionId.equals((long) 4)) {
                                                JSONObject value;
                                                try {
                                                    value = new JSONObject(val);
                                                } catch (Exception e) {
                                                    tableObj.put(column, val);
                                                    continue;
                                                }
                                                Iterator<String> keys = value.keys();
                                                val = "";
                                                while (keys.hasNext()) {
                                                    String sp =  "";
                                                    String key = keys.next();
                                                    JSONArray spArray = (JSONArray) value.get(key);
                                                    for (int k = 0; k < spArray.length(); k++) {
                                                        if (sp.equalsIgnoreCase("")) {
                                                            sp = (String) spArray.get(k);
                                                        } else {
                                                            sp = sp + "," + (String) spArray.get(k);
                                                        }
                                                    }
                                                    if (val.equalsIgnoreCase("")) {
                                                        val = key + "(" + sp + ")";
                                                    } else {
                                                        val = val + "," + key + "(" + sp + ")";
                                                    }
                                                }
                                            }
                                        }
                                        tableObj.put(column, val);
                                    } else {
                                        tableObj.put(column, val);
                                    }
                                }
                                tableData.put(tableObj);
                            }
                            moreDetails.put("cols", colData);
                            moreDetails.put("data", tableData);
                            objectHistory.put("moreDetails", moreDetails);
                            timeVsHistory.put(time.toString(), objectHistory);
                        }
                    }
                }

            } else {
                // Permission-data history: each removal map row becomes one entry, taking its rows
                // from removed data first, edit action changes second and additional execution
                // changes third.
                if (isCVCRequest) {
                    if (dataObject != null && !dataObject.isEmpty() && reqActionId.compareTo(MODIFY_PHOTO_ACTION_ID) != 0) {

                        Iterator iterator = dataObject.getRows("ReqMonitorTaskRemovedGUIDMap");

                        String auditMessage = "";

                        while (iterator.hasNext()) {
                            JSONObject objectHistory = new JSONObject();

                            Row row = (Row) iterator.next();

                            String techName = rb.getString((String) row.get("TECHNICIAN_NAME"));
                            Integer boardId = (Integer) row.get("BOARD_ID");
                            Long time = (Long) row.get("DELETED_TIME");
                            Hashtable dateTimeFormat = DateTimeUtil.getDateTimeFormats(loginId);
                            String dateFormat = (String) dateTimeFormat.get("dateFormat");
                            String timeFormat = (String) dateTimeFormat.get("timeFormat");
                            Format formatter = new SimpleDateFormat(dateFormat);
                            String date = formatter.format(new Date(time));
                            Format timeFormatter = new SimpleDateFormat(timeFormat);
                            String timeDetail = timeFormatter.format(new Date(time));
                            Long deleteMapId = (Long) row.get("REMOVED_GUID_MAP_ID");
                            String comments = (String) row.get("REMARKS");
                            Integer count = 0;
                            Boolean isModification = false;
                            Iterator removedGuidIt = dataObject.getRows("CVCReqRemovedObjDetails", new Criteria(Column.getColumn("CVCReqModifiedObjIndex", "REMOVED_GUID_MAP_ID"), deleteMapId, 0));
                            Iterator editActionGuidIt = dataObject.getRows("CVCReqEditActionModifiedDetail", new Criteria(Column.getColumn("CVCReqModifiedObjIndex", "REMOVED_GUID_MAP_ID"), deleteMapId, 0));
                            Iterator addExeModIt = dataObject.getRows("ReqAddExeActionModDetails", new Criteria(Column.getColumn("CVCReqModifiedObjIndex", "REMOVED_GUID_MAP_ID"), deleteMapId, 0));
                            ArrayList<HashMap> list1 = (ArrayList) list.clone();
                            objectHistory.put("date", date);
                            objectHistory.put("time", timeDetail);
                            objectHistory.put("action", rb.getString("admp.deleg.security_deleg.view_sec_role.export_modified_by"));
                            objectHistory.put("requestorName", techName);
                            objectHistory.put("comments", comments);
                            objectHistory.put("imgPath", "emberapp/assets/images/avatar.png");
                            objectHistory.put("taskName", taskName);
                            JSONObject moreDetails = new JSONObject();
                            JSONArray colData = new JSONArray();
                            JSONArray tableData = new JSONArray();
                            ArrayList reportlist;
                            if (removedGuidIt.hasNext()) {
                                ArrayList guidList = new ArrayList();
                                while (removedGuidIt.hasNext()) {
                                    Row guidRow = (Row) removedGuidIt.next();
                                    Object guidStr = guidRow.get("CVC_DATA_UNIQUE_ID");
                                    guidList.add(guidStr);
                                }
                                reportlist = WorkFlow.getReqMonitorTaskCVCRemovedGuidList(guidList, requestId, list1, rb);
                                // count is the number of report rows and feeds the deleted object
                                // text.
                                count = reportlist.size();
                            } else if (editActionGuidIt.hasNext()) {
                                isModification = true;
                                // Changes are keyed by the CVC data unique id, so each row
                                // contributes one old and new action pair.
                                Hashtable<Long, Properties> editActionModProps = new Hashtable();
                                while (editActionGuidIt.hasNext()) {
                                    Row editActionModRow = (Row) editActionGuidIt.next();
                                    Long uniqueId = (Long) editActionModRow.get("CVC_DATA_UNIQUE_ID");
                                    Long oldAction = (Long) editActionModRow.get("OLD_ACTION");
                                    String oldActionValue = (String) editActionModRow.get("OLD_ACTION_VALUE");
                                    Long newAction = (Long) editActionModRow.get("NEW_ACTION");
                                    String newActionValue = (String) editActionModRow.get("NEW_ACTION_VALUE");
                                    Properties changesProp = new Properties();
                                    changesProp.put("OLD_ACTION", oldAction);
                                    changesProp.put("NEW_ACTION", newAction);
                                    if (oldActionValue != null) {
                                        changesProp.put("OLD_ACTION_VALUE", oldActionValue);
                                    }
                                    if (newActionValue != null) {
                                        changesProp.put("NEW_ACTION_VALUE", newActionValue);
                                    }
                                    editActionModProps.put(uniqueId, changesProp);
                                }
                                reportlist = WorkFlow.getReqMonitorTaskCVCEditActionModfiedist(editActionModProps, requestId, list1, rb);
                                count = reportlist.size();
                            } else if(addExeModIt.hasNext()){
                                isModification = true;
                                objectHistory.put("action", rb.getString("admp.deleg.security_deleg.view_sec_role.modified_by"));
                                reportlist = new ArrayList();
                                ArrayList<String> attribList = new ArrayList();
                                attribList.add("50510");
                                attribList.add("50511");
                                attribList.add("50512");
                                WFAttributeHandler.getInstance();
                                list1 = WFAttributeHandler.getDefaultViewRequestColumnList(attribList,false);
                                while (addExeModIt.hasNext()) {
                                    Row addExeRow = (Row) addExeModIt.next();
                                    Long actionId = (Long) addExeRow.get("ACTION_ID");
                                    HashMap resultHash = new HashMap();
                                    for (HashMap attibuteMap : list1) {
                                        String columnName = (String) attibuteMap.get("ATTRIB_COLUMN_NAME");
                                        Integer attributeIdd = (Integer) attibuteMap.get("ATTRIB_ID");
                                        Object value = addExeRow.get(columnName);
                                        resultHash.put(attributeIdd, value);
                                    }
                                    resultHash.put("ACTION_ID", actionId);
                                    reportlist.add(resultHash);
                                }
                            }
                            else {
                                reportlist = new ArrayList();
                            }
                            
                            // Removals show in red with the deleted object texts; modifications
                            // show in green with the modified texts.
                            if (!isModification) {
                                objectHistory.put("actionTypeClass", "error-txt");
                                if (boardId.compareTo(2) == 0) {
                                    auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.revewing_deleted_object"), count);
                                } else if (boardId.compareTo(3) == 0) {
                                    auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.approving_deleted_object"), count);
                                } else if (boardId.compareTo(4) == 0) {
                                    auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.executing_deleted_object"), count);
                                } else if (boardId.compareTo(0) == 0) {
                                    auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.resending_deleted_object"), count);
                                } else {
                                    auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.yet_to_execute_task_deleted_object"), count);
                                }
                                objectHistory.put("auditMessage", auditMessage);
                            } else {
                                objectHistory.put("actionTypeClass", "green-txt");
                                if (boardId.compareTo(2) == 0) {
                                    auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.revewing_modified"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                                } else if (boardId.compareTo(3) == 0) {
                                    auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.approving_modified"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                                } else if (boardId.compareTo(4) == 0) {
                                    auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.executing_modified"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                                } else if (boardId.compareTo(0) == 0) {
                                    auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.resending_modified_by_hdt"), count);
                                } else {
                                    auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.yet_to_execute_task_modified_by_hdt"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                                }
                                objectHistory.put("auditMessage", auditMessage);
                            }
                            int guid_attId = 0;
                            int columnWidth = 100/list1.size();
                            // Every column here, GUID and MESSAGE included, gets a header.
                            for (int i = 0; i < list1.size(); i++) {
                                HashMap attributeProp = list1.get(i);
                                String column = (String) attributeProp.get("ATTRIB_COLUMN_NAME");
                                JSONObject colObj = new JSONObject();
                                colObj.put("colWidth",columnWidth);
                                colObj.put("columnName", column);
                                colObj.put("columnDispName",rb.getString((String) attributeProp.get("ATTRIB_DISP_NAME")));
                                colData.put(colObj);
                            }
                            for (int i = 0; i < reportlist.size(); i++) {
                                HashMap prop = (HashMap) reportlist.get(i);
                                JSONObject tableObj = new JSONObject();
                                for (int j = 0; j < list1.size(); j++) {
                                    HashMap attributeProp = list1.get(j);
                                    String column = (String) attributeProp.get("ATTRIB_COLUMN_NAME");
                                    Integer attId = (Integer) attributeProp.get("ATTRIB_ID");
                                    String val = (String) prop.get(attId);
                                    if (column.equals("OBJECT_GUID") || column.equals("MESSAGE")) {
                                        tableObj.put(column, val);
                                    } else if (column.equals("WF_EDIT_ACTION_NAME_OLD")) {
                                        String oldValue = (String) prop.get("OLD_VALUE");
                                        oldValue = oldValue != null ? rb.getString("admp.common.attrib_disp_name.unique_value") + " : " + oldValue : "";
                                        tableObj.put(column, val + oldValue);
                                    } else if (column.equals("WF_EDIT_ACTION_NAME_NEW")) {
                                        String newValue = (String) prop.get("NEW_VALUE");
                                        newValue = newValue != null ? rb.getString("admp.common.attrib_disp_name.unique_value") + " : " + newValue : "";
                                        tableObj.put(column, val + newValue);
                                    } else if (column.equals("ADDITIONAL_ACTION_NAME")) {
                                        tableObj.put(column, rb.getString(val));
                                    } else if (column.endsWith("_ADDITIONAL_ACTION_VALUE")) {
                                        if(prop.get("ACTION_ID")!=null){
                                            Long actionId = (Long) prop.get("ACTION_ID");
                                            if (actionId.equals((long) 1)) {
                                                val = WorkFlowUtil.getDurationDescription(val, rb);
                                            }
                                        }
                                        tableObj.put(column, val);
                                    } else if (column.equals("ACCOUNT_NAME")) {
                                        if (val == null) {
                                            val = "-";
                                        }
                                        // Account names are HTML-escaped before display.
                                        tableObj.put(column, EscapeUtil.htmlEscape(val));
                                    } else {
                                        if (val == null) {
                                            val = "-";
                                        }
                                        tableObj.put(column, val);
                                    }
                                }
                                tableData.put(tableObj);
                            }
                            moreDetails.put("cols", colData);
                            moreDetails.put("data", tableData);
                            objectHistory.put("moreDetails", moreDetails);
                            timeVsHistory.put(time.toString(), objectHistory);
                        }
                    }

                }
            }

            // CSV import history is read for every request action, with the macro technician
            // filter applied.
            Hashtable hash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
            Boolean isMacrobasedTech = (Boolean) hash.get("IS_ASSIGNED_BY_MACRO");
            dataObject = WorkFlowUtil.getObjectHistoryDOForCSVImportActionType(taskDetailsId, isMacrobasedTech, loginId);
            if (dataObject != null && !dataObject.isEmpty() && reqActionId.compareTo(MODIFY_PHOTO_ACTION_ID) != 0) {
                Iterator iterator = dataObject.getRows("ReqMonitorTaskModifiedObjIndex");
                while (iterator.hasNext()) {
                    JSONObject objectHistory = new JSONObject();
                    String auditMessage = "";
                    Row row = (Row) iterator.next();
                    // Each modified object index points back to its removal map row, which holds
                    // the technician, board and remarks.
                    Long guidMapId = (Long) row.get("REMOVED_GUID_MAP_ID");
                    Criteria parentCriteria = new Criteria(Column.getColumn("ReqMonitorTaskRemovedGUIDMap", "REMOVED_GUID_MAP_ID"), guidMapId, 0);
                    Row row1 = dataObject.getRow("ReqMonitorTaskRemovedGUIDMap", parentCriteria);
                    String techName = rb.getString((String) row1.get("TECHNICIAN_NAME"));
                    Integer boardId = (Integer) row1.get("BOARD_ID");
                    String comments = (String) row1.get("REMARKS");
                    Long time = (Long) row.get("MODIFIED_TIME");
                    Long ObjectIndex = (Long) row.get("MODIFIED_OBJECT_INDEX_MAP_ID");
                    Criteria modifiedCriteria = new Criteria(Column.getColumn("ReqMonitorTaskModifidObjDetail", "MODIFIED_OBJECT_INDEX_MAP_ID"), ObjectIndex, 0);
                    Criteria templateCriteria = new Criteria(Column.getColumn("ReqMonintorTaskTemplateDetails", "MODIFIED_OBJECT_INDEX_MAP_ID"), ObjectIndex, 0);
                    Criteria deletedCriteria = new Criteria(Column.getColumn("ReqMonitorTaskRemovedObjDetail", "MODIFIED_OBJECT_INDEX_MAP_ID"), ObjectIndex, 0);
                    Iterator modifiedIterator = dataObject.getRows("ReqMonitorTaskModifidObjDetail", modifiedCriteria);
                    Iterator templateMod = dataObject.getRows("ReqMonintorTaskTemplateDetails", templateCriteria);
                    Iterator deletedMod = dataObject.getRows("ReqMonitorTaskRemovedObjDetail", deletedCriteria);
                    Hashtable dateTimeFormat = DateTimeUtil.getDateTimeFormats(loginId);
                    String dateFormat = (String) dateTimeFormat.get("dateFormat");
                    String timeFormat = (String) dateTimeFormat.get("timeFormat");
                    Format formatter = new SimpleDateFormat(dateFormat);
                    String date = formatter.format(new Date(time));
                    SimpleDateFormat timeFormatter = new SimpleDateFormat(timeFormat);
                    timeFormatter.setTimeZone(TimeZone.getTimeZone((String) dateTimeFormat.get("timeZone")));
                    String timeDetail = timeFormatter.format(new Date(time));
                    objectHistory.put("date", date);
                    objectHistory.put("time", timeDetail);
                    objectHistory.put("requestorName", techName);
                    objectHistory.put("action", rb.getString("admp.deleg.security_deleg.view_sec_role.modified_by"));
                    objectHistory.put("actionTypeClass", "green-txt");

                    objectHistory.put("imgPath", "emberapp/assets/images/avatar.png");
                    // Sources are checked in order: a template change gives a one-line audit text,
                    // field changes give a table, removed objects give a table of their
                    // attributes.
                    if (templateMod.hasNext()) {
                        Row row3 = (Row) templateMod.next();
                        String fieldName = rb.getString(EscapeUtil.htmlEscape((String) row3.get("FIELD_NAME")));
                        String oldValue = rb.getString(EscapeUtil.htmlEscape((String) row3.get("OLD_VALUE")));
                        String newValue = rb.getString(EscapeUtil.htmlEscape((String) row3.get("NEW_VALUE")));
                        if (boardId.compareTo(2) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.revewing_changed_field"), fieldName, oldValue, newValue);
                        } else if (boardId.compareTo(3) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.approving_changed_field"), fieldName, oldValue, newValue);
                        } else if (boardId.compareTo(4) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.executing_changed_field"), fieldName, oldValue, newValue);
                        } else if (boardId.compareTo(0) == 0) {
                            // Template changes on other board ids get no audit text.
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.resending_changed_field_by_hdt"), fieldName, oldValue, newValue);
                        }
                        objectHistory.put("comments", comments);
                        objectHistory.put("auditMessage", auditMessage);
                        timeVsHistory.put(time.toString(), objectHistory);
                    } else if (modifiedIterator.hasNext()) {
                        JSONObject moreDetails = new JSONObject();
                        JSONArray colData = new JSONArray();
                        JSONArray tableData = new JSONArray();
                        if (boardId.compareTo(2) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.revewing_modified"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                        } else if (boardId.compareTo(3) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.approving_modified"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                        } else if (boardId.compareTo(4) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.executing_modified"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                        } else if (boardId.compareTo(0) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.resending_modified_by_hdt"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                        } else {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.yet_to_execute_task_modified_by_hdt"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                        }
                        objectHistory.put("comments", comments);
                        objectHistory.put("auditMessage", auditMessage);
                        JSONObject colObj = new JSONObject();
                        colObj.put("colWidth", "25%");
                        colObj.put("columnName", "ATTRIBUTE_NAME");
                        colObj.put("columnDispName", rb.getString("admp.workflow.workflow_result.text.field"));
                        colData.put(colObj);
                        colObj = new JSONObject();
                        colObj.put("colWidth", "25%");
                        colObj.put("columnName", "OLD_VALUE");
                        colObj.put("EXCLUDE_ESCAPE_HANDLE", true);
                        colObj.put("columnDispName", rb.getString("admp.workflow.workflow_result.text.old_val"));
                        colData.put(colObj);
                        colObj = new JSONObject();
                        colObj.put("colWidth", "25%");
                        colObj.put("columnName", "NEW_VALUE");
                        colObj.put("EXCLUDE_ESCAPE_HANDLE", true);
                        colObj.put("columnDispName", rb.getString("admp.workflow.workflow_result.text.new_val"));
                        colData.put(colObj);
                        colObj = new JSONObject();
                        colObj.put("colWidth", "25%");
                        colObj.put("columnName", "OBJECT_INDEX_TYPE");
                        colObj.put("columnDispName", rb.getString("admp.workflow.workflow_result.text.modified_by"));
                        colData.put(colObj);
                        while (modifiedIterator.hasNext()) {
                            JSONObject tableObj = new JSONObject();

                            Row row2 = (Row) modifiedIterator.next();
                            // OBJECT_INDEX_TYPE 1 is labelled as changed by the user; any other
                            // value is labelled as changed by the template.
                            String modifiedBy = ((int) row2.get("OBJECT_INDEX_TYPE") == 1 ? "admp.workflow.workflow_result.text.user" : "admp.workflow.workflow_result.text.template");
                            String attrName = (String) row2.get("ATTRIBUTE_NAME");
                            tableObj.put("ATTRIBUTE_NAME", attrName);
                            // Password changes are masked when the hide password setting is on;
                            // other values are escaped for HTML.
                            if (attrName.equalsIgnoreCase("password") && PasswordUtil.getHidePasswordValue()) {
                                tableObj.put("OLD_VALUE", CommonUtil.getMaskValue());
                                tableObj.put("NEW_VALUE", CommonUtil.getMaskValue());
                            } else if (attrName.equalsIgnoreCase("Container")) {
                                tableObj.put("OLD_VALUE", EscapeUtil.escSplCharsAsHTML(row2.get("OLD_VALUE")));
                                tableObj.put("NEW_VALUE", EscapeUtil.escSplCharsAsHTML(row2.get("NEW_VALUE")));
                            } else {
                                tableObj.put("OLD_VALUE", EscapeUtil.escSplCharsAsHTML(row2.get("OLD_VALUE")));
                                tableObj.put("NEW_VALUE", EscapeUtil.escSplCharsAsHTML(row2.get("NEW_VALUE")));
                            }
                            tableObj.put("OBJECT_INDEX_TYPE", rb.getString(modifiedBy));
                            tableData.put(tableObj);
                        }
                        moreDetails.put("cols", colData);
                        moreDetails.put("data", tableData);
                        objectHistory.put("moreDetails", moreDetails);
                        timeVsHistory.put(time.toString(), objectHistory);
                    } else if (deletedMod.hasNext()) {
                        JSONObject moreDetails = new JSONObject();
                        JSONArray colData = new JSONArray();
                        JSONArray tableData = new JSONArray();
                        if (boardId.compareTo(2) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.revewing_deleted"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                        } else if (boardId.compareTo(3) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.approving_deleted"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                        } else if (boardId.compareTo(4) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.executing_deleted"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                        } else if (boardId.compareTo(-2) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.not_found"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                        } else if (boardId.compareTo(0) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.resending_deleted_by_hdt"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                        } else {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.yet_to_execute_task_deleted_by_hdt"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                        }
                        objectHistory.put("actionTypeClass", "error-txt");
                        objectHistory.put("action", rb.getString("admp.workflow.viewrequest.attribname.deleted_by"));
                        objectHistory.put("comments", comments);
                        objectHistory.put("auditMessage", auditMessage);
                        if (boardId.compareTo(-2) == 0) {
                            objectHistory.put("action", rb.getString("admp.deleg.security_deleg.view_sec_role.skipped_objects"));
                        }
                        // The first pass builds one column per attribute except OUName; the second
                        // pass, on a fresh iterator, fills a single table row with the values.
                        while (deletedMod.hasNext()) {

                            Row row4 = (Row) deletedMod.next();
                            if (((String) row4.get("ATTRIBUTE_NAME")).equalsIgnoreCase("OUName") == false) {
                                JSONObject colObj = new JSONObject();
                                colObj.put("colWidth", "25%");
                                colObj.put("columnName", (String) row4.get("ATTRIBUTE_NAME"));
                                colObj.put("columnDispName", (String) row4.get("ATTRIBUTE_NAME"));
                                colData.put(colObj);
                            }
                        }

                        deletedMod = dataObject.getRows("ReqMonitorTaskRemovedObjDetail", deletedCriteria);
                        JSONObject tableObj = new JSONObject();
                        while (deletedMod.hasNext()) {
                            Row row5 = (Row) deletedMod.next();
                            if (((String) row5.get("ATTRIBUTE_NAME")).equalsIgnoreCase("OUName") == false) {
                                tableObj.put((String) row5.get("ATTRIBUTE_NAME"), (String) row5.get("ATTRIBUTE_VALUE"));
                            }
                        }
                        tableData.put(tableObj);
                        moreDetails.put("cols", colData);
                        // If an entry with a table already exists at this time, the new row is
                        // appended to that table's data array and the entry is replaced with one
                        // carrying the combined table, so objects removed together show in one
                        // list.
                        if (timeVsHistory.has(time.toString()) && ((JSONObject) timeVsHistory.get(time.toString())).has("moreDetails")) {
                            tableData = (JSONArray) ((JSONObject) ((JSONObject) timeVsHistory.get(time.toString())).get("moreDetails")).get("data");
                            tableData.put(tableObj);
                        }
                        moreDetails.put("data", tableData);
                        objectHistory.put("moreDetails", moreDetails);
                        timeVsHistory.put(time.toString(), objectHistory);
                    }
                }
            }
            // Certification entries are added last, into the same time-keyed object.
            if (getCertificationHistoy) {
                getCertifiedObjectHistory(timeVsHistory, requestId, loginId, taskDetailsId, reqActionId, taskName, list, rb);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return timeVsHistory;
    }

	/**
	 * True when the priority exists in ADSMRequestPriority; false when missing or on failure.
	 */
	public static boolean isValidPriorityId(int priority)
	{
		try
		{
			DataObject obj = CommonUtil.getCachedPersistence().get("ADSMRequestPriority",new Criteria(Column.getColumn("ADSMRequestPriority","PRIORITY"),priority,0));
			if(obj.isEmpty())
			{
				return false;
			}
			else
			{
				return true;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Selects only REQUEST_ID so the existence check reads a single column.
	 */
	public static boolean isRequestAvailable(Long requestId) {
		boolean isAvailable = false;
		try 
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMRequests));
			Criteria cri = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUEST_ID"),requestId,0);
			sq.setCriteria(cri);
			sq.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUEST_ID"));
			DataObject dObj = CommonUtil.getPersistence().get(sq);
			if(!dObj.isEmpty()){
				isAvailable = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isAvailable;
	}

    /**
     * Builds a text history for mobile clients: the request history plus the object history of
     * every instant task, successive task and the task keyed by the request id, grouped by date
     * and ordered by time. Each entry becomes one string of lines: [date time] action name, then
     * comments, audit message and the object or field names involved.
     */
    public static JSONArray getRequestHistoryForMobile(Long requestId, Long loginId, AdventNetResourceBundle rb)
    {
        WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
        Hashtable dateTimeFormat = DateTimeUtil.getDateTimeFormats(loginId);
        String dateFormat = (String)dateTimeFormat.get("dateFormat");
        String timeFormat = (String)dateTimeFormat.get("timeFormat");
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
        // Both formatters use the login's time zone, so dates and times show in the viewer's zone.
        dateFormatter.setTimeZone(TimeZone.getTimeZone(String.valueOf(dateTimeFormat.get("timeZone"))));
        SimpleDateFormat timeFormatter = new SimpleDateFormat(timeFormat);
        timeFormatter.setTimeZone(TimeZone.getTimeZone(String.valueOf(dateTimeFormat.get("timeZone"))));
        
        JSONArray historyJSON = wfViewRequest.getRequestHistory(rb, loginId, timeFormatter);
        wfViewRequest.updateWFTaskDetails();
        Hashtable taskDetails =  wfViewRequest.getTaskDetails();
        taskDetails.keys();
        JSONObject objectHistory = new JSONObject();
        JSONArray returnArr = new JSONArray();
        JSONArray formattedHistory = new JSONArray();
        JSONObject historyObjects = new JSONObject();
        
        try
        {
            ArrayList<WFTaskSet> wfTaskSetList = wfViewRequest.getInstantTaskSetList();
            for (WFTaskSet wfTaskSet : wfTaskSetList) {
                for (WFTask wfTask : wfTaskSet.getAdmpTaskList()) {
                    objectHistory = getObjectHistory(requestId, wfTask.getRequestActionId(), wfTask.getReqMonitorTaskId(), rb, loginId ,wfTask.getReqActionName(), true);
                    Iterator iterator = objectHistory.keys();
                    while (iterator.hasNext()) {
                        String time = (String)iterator.next();
                        // Object histories from all tasks share one object keyed by time, so a
                        // later task's entry replaces an earlier one at the same millisecond.
                        historyObjects.put(time, objectHistory.getJSONObject(time));
                    }
                }
            }
            wfTaskSetList = wfViewRequest.getSuccessiveTaskSetList();
            for (WFTaskSet wfTaskSet : wfTaskSetList) {
                for (WFTask wfTask : wfTaskSet.getAdmpTaskList()) {
                    objectHistory = getObjectHistory(requestId, wfTask.getRequestActionId(), wfTask.getReqMonitorTaskId(), rb, loginId ,wfTask.getReqActionName(), true);
                    Iterator iterator = objectHistory.keys();
                    while (iterator.hasNext()) {
                        String time = (String)iterator.next();
                        historyObjects.put(time, objectHistory.getJSONObject(time));
                    }
                }
            }
            if(taskDetails.get(requestId) != null){
                WFTask task = (WFTask)taskDetails.get(requestId);
                objectHistory = getObjectHistory(requestId, task.getRequestActionId(), task.getReqMonitorTaskId(), rb, loginId, task.getReqActionName(), true);
                Iterator iterator = objectHistory.keys();
                while (iterator.hasNext()) {
                    String time = (String)iterator.next();
                    historyObjects.put(time, objectHistory.getJSONObject(time));
                }
            }
            for (String time : historyObjects.keySet()) {
                JSONObject objectJSON = historyObjects.getJSONObject(time);
                // The key is stored back as a timestamp field so entries can be grouped and sorted
                // after they join the request history array.
                objectJSON.put("timestamp", Long.parseLong(time));
                historyJSON.put(objectJSON);
            }
            JSONObject datesJSON = new JSONObject();
            for (int i = 0; i < historyJSON.length(); i++) {
                String date = dateFormatter.format(new Date(historyJSON.getJSONObject(i).getLong("timestamp")));
                // append collects entries under their formatted date, creating the array on first
                // use.
                datesJSON.append(date, historyJSON.getJSONObject(i));
            }
            for (String date : datesJSON.keySet()) {
                JSONObject returnObj = new JSONObject();
                returnObj.put("date", date);
                JSONArray dataJSON = new JSONArray();
                JSONArray dateArray = datesJSON.getJSONArray(date);
                for (int i = 0; i < dateArray.length(); i++) {
                    JSONObject temp = (JSONObject)dateArray.get(i);
                    // index records the position within the date before the time sort.
                    temp.put("index", i);
                    dataJSON.put(temp);
                }
                List<JSONObject> dataList = new ArrayList<>();
                for (int i = 0; i < dataJSON.length(); i++) {
                    dataList.add(dataJSON.getJSONObject(i));
                }
                dataList.sort(Comparator.comparing(lhs -> lhs.getLong("timestamp")));
                returnObj.put("data", dataList);
                returnArr.put(returnObj);
            }
            
            // Dates are ordered by FcJSONUtility.sortJsonArray on the date field.
            JSONArray completeHistory = FcJSONUtility.sortJsonArray(returnArr, "date");
            for (int i = 0; i < completeHistory.length(); i++) {
                JSONObject detail = completeHistory.getJSONObject(i);
                String date = detail.getString("date");
                JSONArray data = detail.getJSONArray("data");
                String historyString = "";
                for (int j = 0; j < data.length(); j++) {
                    JSONObject historyObj = data.getJSONObject(j);
                    if (historyObj.has("moreDetails")) {
                        JSONArray objects = historyObj.getJSONObject("moreDetails").getJSONArray("data");
                        ArrayList objectNames = new ArrayList();
                        ArrayList fieldNames = new ArrayList();
                        for (int k = 0; k < objects.length(); k++) {
                            JSONObject obj = objects.getJSONObject(k);
                            // Rows with sAMAccountName are listed as objects, rows with
                            // ATTRIBUTE_NAME as fields, and other rows are ignored.
                            if (obj.has("sAMAccountName")) {
                                objectNames.add(obj.getString("sAMAccountName"));
                                continue;
                            }
                            if (!obj.has("ATTRIBUTE_NAME")) {
                                continue;
                            }
                            fieldNames.add(obj.getString("ATTRIBUTE_NAME"));
                        }
                        historyString = "\n[" + date + " " + historyObj.getString("time") + "] " + historyObj.getString("action") + " " + historyObj.getString("requestorName");
                        historyString = historyString + "\n" + rb.getString("admp.workflow.notification.macros.comments") + " : " + historyObj.getString("comments");
                        historyString = historyString + "\n" + historyObj.getString("auditMessage");
                        if (objectNames.size() > 0) {
                            historyString = historyString + "\n" + rb.getString("reports.view_multiusers_groups.objects_list") + " : " + objectNames.toString();
                        }
                        if (fieldNames.size() > 0) {
                            historyString = historyString + "\n" + rb.getString("admp.admin.selfupdate.layout_attribute_list") + " : " + fieldNames.toString();
                        }
                    } else {
                        historyString = "\n[" + date + " " + historyObj.getString("time") + "] " + historyObj.getString("action") + " " + historyObj.getString("requestorName");
                        if (historyObj.has("comments")) {
                            historyString = historyString + "\n" + rb.getString("admp.workflow.notification.macros.comments") + " : " + historyObj.getString("comments");
                        }
                        if (historyObj.has("auditMessage")) {
                            historyString = historyString + "\n" + historyObj.getString("auditMessage");
                        }
                    }
                    formattedHistory.put(historyString);
                }
            }
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
        return formattedHistory;
    }

    /**
     * Returns the rows of resultRows in uniqueIdList order. When the key is UNIQUE_ID, the ids are
     * first converted to Long and LinkedAttributesUtil fills the linked attribute values into
     * resultRows. A null list gives an empty array because the loop throws and is caught.
     */
    public static JSONArray replaceLinkedValues(Long loginId, JSONObject resultRows, Hashtable<String, ArrayList<JSONObject>> linkedAttribs, Hashtable multipleValueSids, final ArrayList<String> uniqueIdList, final String tableKey) {
        JSONArray resultArray = new JSONArray();
        try{
            if(uniqueIdList != null && !uniqueIdList.isEmpty() && tableKey.equalsIgnoreCase("UNIQUE_ID")){
                ArrayList<Long> tempList = new ArrayList<>();
                for(String uid : uniqueIdList){
                    tempList.add(Long.valueOf(uid));
                }
                LinkedAttributesUtil.getValuesForMgmt(loginId, resultRows, linkedAttribs, multipleValueSids, tempList, Boolean.TRUE);   
            }
            for(String uniqueId : uniqueIdList){
                resultArray.put(resultRows.getJSONObject(uniqueId));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return resultArray;
    }

    /**
     * True once any task of the monitor task sets with this id has an execution start time,
     * whether or not it has finished; false otherwise or on failure.
     */
    public static boolean isAutomationRunning(Long requestId){
        SelectQuery executionStartedQuery = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTask"));
        executionStartedQuery.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"));
        executionStartedQuery.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "EXECUTION_START_TIME"));
        executionStartedQuery.addJoin(new Join(Table.getTable("ADSMReqMonitorTask"),Table.getTable("ADSMReqMonitorTaskSet"), new String[]{"REQ_MONITOR_TASKSET_ID"}, new String[]{"REQ_MONITOR_TASKSET_ID"}, 2));
        executionStartedQuery.setCriteria(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID"), requestId, 0));
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(executionStartedQuery);
            Iterator iterator = dataObject.getRows("ADSMReqMonitorTask");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long start_time = (Long) row.get("EXECUTION_START_TIME");
                if(start_time!=null){
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Describes the time left before expiry, only while the request can still be rejected;
     * otherwise the object is empty. After expiry only expiryTime is set, to the expired text.
     * Example: 53 hours left gives 2 days and 53-48 = 5 hours with no alert; 5 hours gives the
     * hours text with the alert; under an hour gives minutes.
     */
    public static JSONObject getExpireTimeDetails(Long expiryTime, Long requestId, AdventNetResourceBundle rb)
    {
        JSONObject expireTimeDetails = new JSONObject();
        boolean showExpireAlert = true;
        try {
            if (isAllowToRejectRequest(requestId)) {
                if (System.currentTimeMillis() > expiryTime) {
                    return expireTimeDetails.put("expiryTime", rb.getString("report.user.password_status.expired"));
                }
                Date date = new Date(expiryTime);
                LocalDateTime expireDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
                LocalDateTime currentDate = LocalDateTime.now();
                Long remainDays = Duration.between(currentDate, expireDate).toDays();
                Long remainHours = Duration.between(currentDate, expireDate).toHours();
                String expireTime;
                String forMailExpiryTime;
                // Whole days are taken out of the hour count so the two parts add up, and
                // showExpireAlert turns off only when a day or more remains.
                if (!remainDays.equals(0L)) {
                    remainHours -= remainDays * 24L;
                    expireTime = MessageFormat.format(rb.getString("admp.workflow.expire.days_hours_left"), remainDays.toString(), remainHours.toString());
                    forMailExpiryTime = remainDays + " " + rb.getString("admp.workflow.sla.time.days") + " " + remainHours + " " + rb.getString("admp.workflow.sla.time.hours");
                    showExpireAlert = false;
                } else if (remainHours.equals(0L)) {
                    Long remainTime = Duration.between(currentDate, expireDate).toMinutes();
                    expireTime = MessageFormat.format(rb.getString("admp.workflow.expire.minutes_left"), remainTime.toString());
                    forMailExpiryTime = remainTime + " " + rb.getString("admp.workflow.sla.time.minutes");
                } else {
                    expireTime = MessageFormat.format(rb.getString("admp.workflow.expire.hours_left"), remainHours.toString());
                    forMailExpiryTime = remainHours + " " + rb.getString("admp.workflow.sla.time.hours");
                }
                expireTimeDetails.put("expiryTime", expireTime);
                expireTimeDetails.put("forMailExpiryTime", forMailExpiryTime);
                expireTimeDetails.put("showExpireAlert", showExpireAlert);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return expireTimeDetails;
    }

    /**
     * Counts failed objects of a creation or modification task. The creation id comes from the CSV
     * import result in the monitor flow, otherwise from the workflow user creation row of the
     * request. Modify user attributes counts distinct user indexes with SEVERE or WARNING status;
     * layout create and modify actions ask FcLayoutViewHandler; any other action gives 0.
     */
    public static Long getCreateUserTaskFailedObjectCount(boolean isReqMonitorFlow, Long reqMonitorTaskId, Long requestId, Long requestActionId)
    {
        Long count = 0l;
        Long userCreationId = null;
        if (isReqMonitorFlow) {
            try {
                Criteria crit = new Criteria(Column.getColumn("ReqMonitorTaskCSVImportResult", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
                DataObject dataObj = CommonUtil.getPersistence().get("ReqMonitorTaskCSVImportResult", crit);
                if (!dataObj.isEmpty()) {
                    Row r = dataObj.getRow("ReqMonitorTaskCSVImportResult");
                    userCreationId = (Long)r.get("USER_CREATION_ID");
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            try {
                Criteria crit = new Criteria(Column.getColumn("ADSMWorkFlowUserCreation", "REQUEST_ID"), requestId, 0);
                DataObject dataObj = CommonUtil.getPersistence().get("ADSMWorkFlowUserCreation", crit);
                if (!dataObj.isEmpty()) {
                    Row r = dataObj.getRow("ADSMWorkFlowUserCreation");
                    userCreationId = (Long)r.get("USER_CREATION_ID");
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (userCreationId != null) {
            String[] failureCreationStatus = { "SEVERE", "WARNING" };
            if(requestActionId.compareTo(MODIFY_USERATTIBUTES_ACTION_ID) == 0) {
                try {
                    SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
                    Column col = Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX");
                    Criteria crit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"), userCreationId, 0);
                    crit = crit.and(new Criteria(Column.getColumn("ADSMAUNamingAttributes", "CREATION_STATUS"), failureCreationStatus, 8));
                    Column countColumn = col.distinct();
                    query.addSelectColumn(countColumn.count());
                    query.setCriteria(crit);
                    count = (long) DBUtil.getCount(query).intValue();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else if(requestActionId.compareTo(CREATE_USER_ACTION_ID) == 0 || requestActionId.compareTo(CREATE_BULK_USER_ACTION_ID) == 0 || requestActionId.compareTo(CREATE_GROUP_ACTION_ID) == 0 || requestActionId.compareTo(CREATE_CONTACT_ACTION_ID) == 0 || requestActionId.compareTo(MODIFY_USER_ACTION_ID) == 0 || requestActionId.compareTo(CREATE_COMPUTERS_ACTION_ID) == 0) {
                count = (long) FcLayoutViewHandler.getBulkObjectDetailsFailureCount(userCreationId, failureCreationStatus);
            }
        }
        return count;
    }

    /**
     * Returns the latest certification of one object in a task, newest by MODIFIED_TIME and then
     * by BOARD_ID. Empty when there is none or the latest status is 0.
     */
    public static HashMap getLatestCertificationStatus(Long reqMonitorTaskId, String guid) {
        HashMap certifiedDetails = new HashMap();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ReqMonitorTaskACCObjectIDDetails"));
            query.addSelectColumn(Column.getColumn("ReqMonitorTaskACCObjectIDDetails", "CERTIFIED_OBJECT_ID"));
            query.addSelectColumn(Column.getColumn("ReqMonitorTaskACCObjectIDDetails", "CERTIFICATION_STATUS"));
            query.addSelectColumn(Column.getColumn("ReqMonitorTaskACCObjectIDDetails", "TASK_OBJECT_ID_MAP"));
            query.addSelectColumn(Column.getColumn("ReqMonitorTaskACCObjectIDMap", "MODIFIED_TIME"));
            query.addSelectColumn(Column.getColumn("ReqMonitorTaskACCObjectIDMap", "TASK_OBJECT_ID_MAP"));
            SortColumn sort = new SortColumn(Column.getColumn("ReqMonitorTaskACCObjectIDMap", "MODIFIED_TIME"), false);
            SortColumn sort1 = new SortColumn(Column.getColumn("ReqMonitorTaskACCObjectIDMap", "BOARD_ID"), false);
            ArrayList list = new ArrayList();
            list.add(sort);
            list.add(sort1);
            query.addSortColumns(list);
            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskACCObjectIDDetails", "OBJECT_UNIQUE_ID"), guid, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskACCObjectIDMap", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0));
            query.setCriteria(criteria);
            query.addJoin(new Join("ReqMonitorTaskACCObjectIDDetails", "ReqMonitorTaskACCObjectIDMap", new String[] { "TASK_OBJECT_ID_MAP" }, new String[] { "TASK_OBJECT_ID_MAP" }, 2));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Row row = dataObject.getFirstRow("ReqMonitorTaskACCObjectIDDetails");
            if (row != null && (int)row.get("CERTIFICATION_STATUS") != 0) {
                certifiedDetails.put("taskObjectIdMap", row.get("TASK_OBJECT_ID_MAP"));
                certifiedDetails.put("certificationStatus", row.get("CERTIFICATION_STATUS"));
                Criteria criteria1 = new Criteria(Column.getColumn("ReqMonitorTaskACCObjectIDMap", "TASK_OBJECT_ID_MAP"), row.get("TASK_OBJECT_ID_MAP"), 0);
                Row idMapRow = dataObject.getRow("ReqMonitorTaskACCObjectIDMap", criteria1);
                certifiedDetails.put("modifiedTime", idMapRow.get("MODIFIED_TIME"));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return certifiedDetails;
    }

    /**
     * Adds certfiedStatus to each workflow stage whose modifier certified the object during that
     * stage, using the window between the previous stage's time and this stage's time. Results are
     * written into wfProcessList; the returned map is created empty.
     */
    public static HashMap fillCertificationStatus(Long reqMonitorTaskId, ArrayList<HashMap> wfProcessList, String guid) {
        HashMap<Long, HashMap<Integer, ArrayList>> loginIdvsBoardIdvsCertStatus = new HashMap<Long, HashMap<Integer, ArrayList>>();
        try {
            Long previousStageModifiedTime = null;
            // Stages must be in time order, since each stage's window starts at the time of the
            // stage before it.
            for (HashMap wfProcessStage : wfProcessList) {
                Long loginId = (Long) wfProcessStage.get("workflow_modifier_id");
                Integer boardId = (Integer) wfProcessStage.get("workflow_element_id");
                Long modifiedTime = (Long) wfProcessStage.get("modified_time");
                Integer certificationStatus = getCommitedCertificationStatusForBoardId(boardId, loginId, guid, reqMonitorTaskId, modifiedTime, previousStageModifiedTime);
                if(certificationStatus != null && certificationStatus != 0) {
                    wfProcessStage.put("certfiedStatus", certificationStatus);
                }
                previousStageModifiedTime = modifiedTime;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return loginIdvsBoardIdvsCertStatus;
    }

  /**
   * Returns the latest certification status for the object recorded by the login on the board in
   * the task within the given time bounds, or null when none exists. DataAccessException reaches
   * the caller.
   */
  public static Integer getCommitedCertificationStatusForBoardId( Integer boardId, Long loginId, String guid, Long reqMonitorTaskId, Long modifiedTime ,Long previousStageModifiedTime) throws DataAccessException {
    SelectQuery query = new SelectQueryImpl(Table.getTable("ReqMonitorTaskACCObjectIDDetails"));
    query.addSelectColumn(Column.getColumn("ReqMonitorTaskACCObjectIDDetails", "*"));
    query.addSelectColumn(Column.getColumn("ReqMonitorTaskACCObjectIDMap", "*"));
    SortColumn s1 = new SortColumn( Column.getColumn("ReqMonitorTaskACCObjectIDMap", "MODIFIED_TIME"), false);
    query.addSortColumn(s1);

    Criteria cri = new Criteria(Column.getColumn("ReqMonitorTaskACCObjectIDMap", "LOGIN_ID"), loginId, 0);
    // MODIFIED_TIME is bounded by this stage's time and, for every stage after the first, by the
    // previous stage's time.
    cri = cri.and(new Criteria(Column.getColumn("ReqMonitorTaskACCObjectIDMap", "MODIFIED_TIME"), modifiedTime, 6));
    if(previousStageModifiedTime != null ) {
      cri = cri.and(new Criteria(Column.getColumn("ReqMonitorTaskACCObjectIDMap", "MODIFIED_TIME"), previousStageModifiedTime, 4));
    }
    cri = cri.and(new Criteria(Column.getColumn("ReqMonitorTaskACCObjectIDMap", "BOARD_ID"), boardId, 0));
    cri = cri.and(new Criteria(Column.getColumn("ReqMonitorTaskACCObjectIDDetails", "OBJECT_UNIQUE_ID"), guid, 0));
    cri = cri.and(new Criteria(Column.getColumn("ReqMonitorTaskACCObjectIDMap", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0));
    query.setCriteria(cri);

    Join join = new Join("ReqMonitorTaskACCObjectIDDetails", "ReqMonitorTaskACCObjectIDMap", new String[] { "TASK_OBJECT_ID_MAP" }, new String[] { "TASK_OBJECT_ID_MAP" }, 2);
    query.addJoin(join);
    DataObject dataObject = CommonUtil.getPersistence().get(query);
    Row row = null;
    if (!dataObject.isEmpty()) {
        row   = dataObject.getFirstRow("ReqMonitorTaskACCObjectIDDetails");
    }
    if(row != null) {
            return (Integer) row.get("CERTIFICATION_STATUS");
        }
    return null;
  }

  /**
   * Returns RULE_TRIGGER_ID of the element as text, or an empty string when there is none.
   */
  public static String getRuleTriggerId(Integer wfElementId) {
    String ruleTriggerId = "" ;
    try {
      Criteria criteria = new Criteria(Column.getColumn("WFRuleTriggerMap", "WF_ELEMENT_ID"), wfElementId, 0);
      DataObject dataObject = CommonUtil.getPersistence().get("WFRuleTriggerMap", criteria);
      if (!dataObject.isEmpty()) {
            Row row = dataObject.getRow("WFRuleTriggerMap");
            ruleTriggerId = row.get("RULE_TRIGGER_ID").toString(); //No I18N
          }
    } catch (Exception e) {e.printStackTrace();}
    return ruleTriggerId;
  }

 /**
  * Builds an OR of search conditions over the searchable columns and records each column's table
  * in tablesToJoin. Returns null for empty text. Text columns match the text anywhere through
  * *text*; boolean columns take part only when the text is true or false. Relational columns,
  * MESSAGE, CERTIFICATION_STATUS and data type 2 are skipped.
  */
 public static Criteria searchCriteria(ArrayList<HashMap> columnList, ArrayList<String> tablesToJoin, String searchText)
  {
    Criteria columnSearchCriteria = null;
    try{
      if(searchText == null || searchText.isEmpty()) {
        return columnSearchCriteria;
      }
      String boolSearchText = null;
      if ((searchText != null) && (!(searchText.equals("")))){
        boolSearchText = searchText.equalsIgnoreCase("true") ? searchText  : searchText.equalsIgnoreCase("false") ? searchText  : null; //No I18N
        // A single backslash becomes two before the text is wrapped as *text*, so a\b is searched
        // as *a\\b*.
        searchText = searchText.replaceAll("\\\\", "\\\\\\\\");
        searchText = "*"+searchText+"*";//No I18N
      }
      for (HashMap column : columnList) {
                   String columnName = (String)column.get("ATTRIB_COLUMN_NAME");
                  Integer relationalType = (Integer)column.get("RELATIONAL_TYPE");
                   if (relationalType.equals(1)) {
                       continue;
                  }
                  Integer mapid = (Integer) column.get("ATTRIB_ID");

                  if(columnName.equals("MESSAGE") || columnName.equals("CERTIFICATION_STATUS")) {
                    continue;
                  }

                  String tableName = (String) column.get("TABLE_NAME");
                  // A column without ATTRIB_DATA_TYPE is treated as type 1.
                  Integer attribDataType =  column.containsKey("ATTRIB_DATA_TYPE")?(Integer)column.get("ATTRIB_DATA_TYPE"):1;
          if(attribDataType.equals(2)){
                      continue;
                  }

                  TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
                  ColumnDefinition colDef  = tableDef.getColumnDefinitionByName(columnName);
                    Boolean showSearch = Boolean.parseBoolean((String)column.get("SHOW_SEARCH"));
                if (showSearch)
                {
                  if (columnSearchCriteria == null)
                  {
                      if(!colDef.getDataType().equals("BOOLEAN")) {
                        columnSearchCriteria = new Criteria(Column.getColumn(tableName, (String)column.get("ATTRIB_COLUMN_NAME")), searchText, 2); //No I18N
                      }
                      else if(colDef.getDataType().equals("BOOLEAN") && boolSearchText!= null) {
                        columnSearchCriteria = new Criteria(Column.getColumn(tableName, (String)column.get("ATTRIB_COLUMN_NAME")), boolSearchText, 0);
                      }
                  } else {
                      if(!colDef.getDataType().equals("BOOLEAN")) {
                        columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn(tableName, (String)column.get("ATTRIB_COLUMN_NAME")), searchText, 2)); //No I18N
                      }
                      else if(colDef.getDataType().equals("BOOLEAN") && boolSearchText!= null){
                        columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn(tableName, (String)column.get("ATTRIB_COLUMN_NAME")), boolSearchText, 0));
                      }
                  }

                }
                // Tables are added even for columns not shown in search, so the caller joins the
                // table of every listed column.
                if (!tablesToJoin.contains(tableName)) {
                  tablesToJoin.add(tableName);
                }
        }
      } catch (Exception e){e.printStackTrace();}
      return columnSearchCriteria;
  }

  /**
   * Fills the export inputs for one task: attributelist gets the column list, resultList the rows,
   * inputParams the translated labels and values, and reportFileName the template path.
   * Layout-based create and modify actions use the status template and bulk export rows; others
   * use the request details template with modify attribute, NTFS CSV or generic task results.
   */
  public static void getInputParams( Long requestId ,WFViewRequest wfviRequest ,AdventNetResourceBundle rb, Long loginId ,
      ArrayList attributelist,  ArrayList resultList, Map inputParams , Hashtable multipleValuesSids ,ArrayList reportFileName,
      WFTask AdmpTaskList ) throws DataAccessException{
    String filePath = new File(System.getProperty("server.home")).getAbsolutePath(); //No I18N
              // The server home path has its \bin\.. tail replaced with \audit-data, and a
              // Notification folder under it holds the technician's files.
              filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data"); //No I18N
              filePath = filePath + File.separator + "Notification"; //No I18N
          String storageDir =  NotificationProfileHandler.createNotificationDirectory("Technician_"+loginId, filePath); //No I18N
          String searchText = "";
          Integer statusFilter = -1;
          Integer attributeId = 0;
          ArrayList resultLists =  new ArrayList();
          String basepath = System.getProperty("server.home")+File.separator+"webapps"+File.separator+"adsm"+File.separator;
          wfviRequest.updateWFTaskDetails() ;
          String ReqActionName = rb.getString(AdmpTaskList.getReqActionName());
          Long actionId = AdmpTaskList.getActionId();

          Long ReqMonitorTaskId =   AdmpTaskList.getReqMonitorTaskId();
          WFTask wfTask = wfviRequest.getWFTask(ReqMonitorTaskId);
          attributeId = wfTask.getSortColumnId();
          Long requestAction = wfTask.getRequestActionId();
          Hashtable<Long, Hashtable> userIndexVsCustomAttributes = new Hashtable<>();
          HashMap<String, Integer> attribNameVsAttribID = new HashMap<>();
          // Modify user attributes builds the column list from the task's user attributes,
          // recording each column name's attribute id for the custom attribute values added later.
          if(requestAction != null && requestAction.compareTo(MODIFY_USERATTIBUTES_ACTION_ID)==0){
            userIndexVsCustomAttributes = AddUserHandler.getInstance().getCustomAttributesList(wfTask.getUserCreationId());
            ArrayList list =  new ArrayList();
            ArrayList<Hashtable> attribList = wfTask.getUserDetailsAttribList() ;
            for(int i= 0; i<attribList.size(); i++){
              Properties properties = new Properties();
              Hashtable props = attribList.get(i);
              String  attributeColumnName = (String)props.get("ATTRIB_COLUMN_NAME");
              Integer attribId = (Integer) props.get("ATTRIB_ID");
              properties.putAll(props);
              list.add(properties);
              attribNameVsAttribID.put(attributeColumnName,attribId);
            }
            attributelist.add(list);
          } else {
            attributelist.add( wfTask.getAttributeListForExport());
          }


          String sortingOrder = "true";
          Long creationTime = wfviRequest.getCreatedTime();
          String createdTime = DateTimeUtil.formatDate(creationTime,loginId);
          if(requestAction != null && (requestAction.compareTo(CREATE_USER_ACTION_ID) == 0 || requestAction.compareTo(CREATE_BULK_USER_ACTION_ID) == 0 ||
              requestAction.compareTo(CREATE_GROUP_ACTION_ID) == 0 || requestAction.compareTo(CREATE_CONTACT_ACTION_ID) == 0 || requestAction.compareTo(CREATE_COMPUTERS_ACTION_ID) == 0
              || requestAction.compareTo(MODIFY_USER_ACTION_ID) == 0  || requestAction.compareTo(MODIFY_GROUP_ACTION_ID) == 0  || requestAction.compareTo(MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0)){
            HashMap resultMap =  wfTask.getRequestUserCreationDetails();
            Long userCreationID = (Long) resultMap.get("USER_CREATION_ID");
            String containerName = (String) resultMap.get("CONTAINER_NAME");
            // templateCategoryId is read from the task's inputs; it stays 0 when absent.
            ArrayList inputList = (((wfviRequest.getTaskDetails()).get(ReqMonitorTaskId))).getInputList();
            Long templateCategoryID =  0l;
            for(int i=0;i<inputList.size();i++){
              AdmpInput inp = (AdmpInput) inputList.get(i);
              if(inp.getName().equalsIgnoreCase("templateCategoryId")){
                templateCategoryID =  Long.valueOf(inp.getValue());
              }
            }
            reportFileName.add(basepath+"jasperreports"+File.separator+"jrxml"+File.separator+"UserCreationStatus.xml");
            inputParams.put("requestAction", requestAction);
            inputParams.put("subjectText", rb.getString("admp.workflow.attrib_disp_name.subject")); //No I18N
            inputParams.put("subject", wfviRequest.getSubject()); //No I18N
            inputParams.put("createdTimeText", rb.getString("admp.common.attrib_disp_name.cre_time")); //No I18N
            inputParams.put("creationTime", createdTime); //No I18N
            inputParams.put("templateCategoryID", templateCategoryID); // No I18N
            inputParams.put("requestTypeText",rb.getString("admp.workflow.robo_requester.view_robo_requester.request_type")); // No I18N
            inputParams.put("requestType", rb.getString(AutomationUtil.getActionName(requestAction))); // No I18N
            inputParams.put("actionID",wfTask.getActionId()); // No I18N
            inputParams.put("domainName", wfviRequest.getDomainName()); //No I18N
            inputParams.put("domainText", rb.getString("admp.common.text.domain")); //No I18N
            inputParams.put("userNameText", rb.getString("admp.common.attrib_disp_name.user_name")); //No I18N
            inputParams.put("logonNameText", rb.getString("admp.common.attrib_disp_name.logon_name")); //No I18N
            inputParams.put("passwordText", rb.getString("admp.common.attrib_disp_name.password")); //No I18N
            inputParams.put("descriptionText", rb.getString("admp.common.attrib_disp_name.desc")); //No I18N
            inputParams.put("groupTypeText", rb.getString("admp.common.attrib_disp_name.group_type")); //No I18N
            inputParams.put("groupScopeText", rb.getString("admp.common.attrib_disp_name.group_scope")); //No I18N
            inputParams.put("managerText", rb.getString("admp.common.attrib_disp_name.manager")); //No I18N
            inputParams.put("ouNameText", rb.getString("admp.common.attrib_disp_name.ou_name")); //No I18N
            inputParams.put("statusText", rb.getString("admp.common.text.status")); //No I18N
            inputParams.put("isWorkFlow", true); //No I18N
            inputParams.put("wfStatusText",rb.getString("admp.workflow.attrib_disp_name.workflow_status")); //No I18N
            inputParams.put("wfStatus",rb.getString(wfviRequest.getWfStatusText())); //No I18N
            inputParams.put("reqStatusText",rb.getString("admp.workflow.attrib_disp_name.request_status")); //No I18N
            inputParams.put("reqStatus",rb.getString(wfviRequest.getWfReqStatusText())); //No I18N
            inputParams.put("requestIdText", rb.getString("admp.workflow.attrib_disp_name.requestid")); //No I18N
            inputParams.put("requestId", wfviRequest.getRequestId().toString()); //No I18N
            inputParams.put("storageDir", storageDir ); //No I18N
            // Group, contact, computer and other layout actions export bulk status directly; user
            // creation and modification first read the container from the creation details.
            if(requestAction.compareTo(MODIFY_USER_ACTION_ID)!=0 && requestAction.compareTo(CREATE_BULK_USER_ACTION_ID)!=0 && requestAction.compareTo(CREATE_USER_ACTION_ID)!=0){
              resultList.add(FcLayoutBulkViewHandler.getBulkMgmtStatusForExport(userCreationID,null, rb, loginId,requestId));
            } else {
              Properties prop = null;
              prop =  FcLayoutViewHandler.getObjectCreationIdDetails(userCreationID);
              containerName = (String) prop.get("CONTAINER_NAME");
              resultList.add(FcLayoutBulkViewHandler.getBulkMgmtStatusForExport(FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID, userCreationID,containerName, rb, true, -1, 0, loginId,requestId));
            }
          } else{
              wfTask.setActionInputValue(rb);
            inputParams.put("requestAction", requestAction);
            inputParams.put("wfStatusText",rb.getString("admp.workflow.attrib_disp_name.workflow_status")); //No I18N
            inputParams.put("wfStatus",rb.getString(wfviRequest.getWfStatusText())); //No I18N
            inputParams.put("reqStatusText",rb.getString("admp.workflow.attrib_disp_name.request_status")); //No I18N
            inputParams.put("reqStatus",rb.getString(wfviRequest.getWfReqStatusText())); //No I18N
            inputParams.put("createdByText", rb.getString("admp.workflow.attrib_disp_name.createdby")); //No I18N
            inputParams.put("createdBy", rb.getString(getFullName(loginId))); //No I18N
            inputParams.put("subjectText", rb.getString("admp.workflow.attrib_disp_name.subject")); //No I18N
            inputParams.put("subject", wfviRequest.getSubject()); //No I18N
            inputParams.put("createdTimeText", rb.getString("admp.common.attrib_disp_name.cre_time")); // No I18N
            inputParams.put("creationTime", createdTime); //No I18N
            inputParams.put("domainTxt",rb.getString("admp.common.attrib_disp_name.domain_name")); // No I18N
            inputParams.put("domain", wfviRequest.getDomainName()); // No I18N
            inputParams.put("requestTypeText",rb.getString("admp.workflow.robo_requester.view_robo_requester.request_type")); // No I18N
            inputParams.put("requestType", ReqActionName); // No I18N
            inputParams.put("inputDetailsText", rb.getString("admp.auto.auto_policy.view_policy.text.input_details")); // No I18N
            inputParams.put("inputDetails", wfTask.getReqActionInputDisplayValue()); // No I18N
            inputParams.put("requestIdText", rb.getString("admp.workflow.attrib_disp_name.requestid")); //No I18N
            inputParams.put("requestId", wfviRequest.getRequestId().toString()); //No I18N
            inputParams.put("storageDir", storageDir ); //No I18N
              // attributelist.get(0) is the list added earlier in this call, so attributelist must
              // be empty on entry.
              if(requestAction != null && requestAction.compareTo(MODIFY_USERATTIBUTES_ACTION_ID)==0){
                reportFileName.add(basepath+"jasperreports"+File.separator+"jrxml"+File.separator+"WFRequestDetails.xml");
                Long userCreationID = wfTask.getUserCreationId();
                ArrayList<Hashtable> userDetailsList = AddUserHandler.getInstance().getUserDetailsList(userCreationID ,  (ArrayList)attributelist.get(0));
                resultList.add(getResultListForModifyUserAttributes(wfviRequest, userDetailsList, resultLists, attribNameVsAttribID,userIndexVsCustomAttributes));
                int attribSize = 0;
                attribSize = ((ArrayList)attributelist.get(0)).size();
                inputParams.put("attribSize", attribSize);
                inputParams.put("userDetailsList", userDetailsList);
              } else {
                if(actionId.compareTo(CSV_MODIFY_NTFS_PERMISSIONS_ACTION_ID) == 0){
                  // OBJECT_GUID is converted to a string for the export rows.
                  ArrayList<HashMap>  resultMap = wfTask.getRequestModifyPermissionResultRows(null, wfTask.getColumnList(), loginId );
                  for(HashMap map : resultMap) {
                    Hashtable htable = new Hashtable();
                    htable.putAll(map);
                        htable.put("OBJECT_GUID", htable.get("OBJECT_GUID").toString());
                        resultLists.add(htable);
                  }
                  resultList.add(resultLists);
                } else {
                  resultList.add(wfTask.getRequestResult((ArrayList)attributelist.get(0), multipleValuesSids, attributeId, sortingOrder, loginId,  searchText, statusFilter));
                }
                reportFileName.add(basepath+"jasperreports"+File.separator+"jrxml"+File.separator+"WFRequestDetails.xml");
              }
      }

  }

	/**
	 * Builds one Hashtable per user for the modify-attribute export: attribute id to value, custom
	 * attribute values joined by "; ", and OBJECT_GUID. The GUIDs come from one query over the
	 * request's task chain limited to the request's domain; a user without one gets a blank GUID.
	 */
	public static ArrayList getResultListForModifyUserAttributes(final WFViewRequest wfviRequest, final ArrayList<Hashtable> userDetailsList, ArrayList resultLists, HashMap<String, Integer> attribNameVsID , final Hashtable<Long, Hashtable> userIndexVsCustomAttributes) {
		
		Connection connection = null;
		DataSet dataSet = null;
		Table baseTable = Table.getTable("ADSMRequests");
		SelectQuery query = new SelectQueryImpl(baseTable);
		query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "*"));
		query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "*"));
		query.addSelectColumn(Column.getColumn("ReqMonitorTaskCSVImportResult", "*"));
		query.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "*"));
		query.addJoin(new Join("ADSMRequests", "ADSMRequestsToReqMonitorMap", new String[]{"REQUEST_ID"}, new String[] {"REQUEST_ID"}, 2));
		query.addJoin(new Join("ADSMRequestsToReqMonitorMap", "ADSMReqMonitorTaskSet", new String[]{"REQ_MONITOR_ID"}, new String[] {"REQ_MONITOR_ID"}, 2));
		query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMReqMonitorTask", new String[]{"REQ_MONITOR_TASKSET_ID"}, new String[] {"REQ_MONITOR_TASKSET_ID"}, 2));
		query.addJoin(new Join("ADSMReqMonitorTask", "ReqMonitorTaskCSVImportResult", new String[]{"REQ_MONITOR_TASK_ID"}, new String[] {"REQ_MONITOR_TASK_ID"}, 2));
		query.addJoin(new Join("ReqMonitorTaskCSVImportResult", "ADSMAUNamingAttributes", new String[]{"USER_CREATION_ID"}, new String[] {"USER_CREATION_ID"}, 2));
		query.addJoin(new Join("ADSMAUNamingAttributes", "ADSMUserGeneralDetails", new String[]{"SAM_ACCOUNT_NAME"}, new String[] {"SAM_ACCOUNT_NAME"}, 2));
		Criteria criteria = new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), wfviRequest.getRequestId().toString(), 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), wfviRequest.getDomainName(), 0));
		query.setCriteria(criteria);

		Hashtable objectsGUID = new Hashtable();

		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(query, connection);

			// USER_INDEX maps to OBJECT_GUID; a later row for the same index replaces the earlier
			// one.
			while (dataSet.next()) {
				objectsGUID.put(dataSet.getValue("USER_INDEX"), dataSet.getValue("OBJECT_GUID"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}

		Hashtable results = null;
		ArrayList userValues = new ArrayList();
		String guid;
		Hashtable objDetails;
		Integer attribId;
		String attribValue;
 		for (int i = 0; i < userDetailsList.size(); i++) {
			results = new Hashtable<>();
			Hashtable userdetails = userDetailsList.get(i);
			userValues = (ArrayList) userdetails.get("USER_VALUES");
			Long userIndex = (Long)userdetails.get("USER_INDEX");
			for (int j = 0; j < userValues.size(); j++) {
				objDetails = (Hashtable) userValues.get(j);
				attribId = (Integer) objDetails.get("ATTRIB_ID");
				attribValue = (String) objDetails.get("ATTRIB_VALUE");
				results.put(attribId, attribValue);
			}

			guid = "";

			for (Object key : objectsGUID.keySet()) {
				if(userIndex.equals(key)) {
					guid = (String)objectsGUID.get(userIndex);
				}
			}
			if(userIndexVsCustomAttributes != null && userIndexVsCustomAttributes.containsKey(userIndex)){
				final Hashtable customAttributeValues = userIndexVsCustomAttributes.get(userIndex);
				final Enumeration customAttributes = customAttributeValues.keys();
				while(customAttributes.hasMoreElements()){
					String customAttributeName = (String) customAttributes.nextElement();
					// Custom attributes without a known attribute id are skipped. Values a and b
					// become a; b.
					final Object attribID = attribNameVsID.get(customAttributeName);
					if(customAttributeValues.get(customAttributeName) != null) {
						final ArrayList values = (ArrayList) customAttributeValues.get(customAttributeName);
						if(!values.isEmpty() && attribID != null ){
							String value = values.get(0).toString();
							for(int index = 1; index < values.size(); index++) {
								value += "; "+values.get(index);
							}
							results.put(attribID, value);
						}
					}

				}
			}
			results.put("OBJECT_GUID", guid);
			resultLists.add(results);
		}

		return resultLists;

	}

	/**
	 * Returns the add-to-group action ids, among the five listed constants, that exist in the
	 * action table, loading them on first use.
	 */
	public static ArrayList<Long> getAddToGroupActionIdsList(){
		if(ADD_TO_GROUP_ACTION_IDS_LIST.isEmpty()){
			try {
				SelectQuery sq = new SelectQueryImpl(Table.getTable(AutomationConstants.ADSMWorkFlowActions));
				Criteria cri = new Criteria (Column.getColumn(AutomationConstants.ADSMWorkFlowActions,"WF_ACTION_ID"),new Long[]{ADDTO_GROUP_ACTION_ID,COMPUTER_ADDTO_GROUP_ACTION_ID,GROUP_ADDTO_GROUP_ACTION_ID,CONTACT_ADDTO_GROUP_ACTION_ID,ADD_USER_TO_O365_GROUP},8);
				sq.setCriteria(cri);
				sq.addSelectColumn(Column.getColumn(AutomationConstants.ADSMWorkFlowActions,"WF_ACTION_ID"));
				DataObject dObj = CommonUtil.getPersistence().get(sq);
				if(!dObj.isEmpty()){
					Row row;
					Iterator actionIdIterator = dObj.getRows(AutomationConstants.ADSMWorkFlowActions);
					while (actionIdIterator.hasNext()) {
						row = (Row) actionIdIterator.next();
						ADD_TO_GROUP_ACTION_IDS_LIST.add((Long) row.get("WF_ACTION_ID"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ADD_TO_GROUP_ACTION_IDS_LIST;
	}

	/**
	 * True when the request is in access certification mode; a failure is logged and also gives
	 * true.
	 */
	public static boolean isTaskAssignedByMacro(final Long requestId){

		try{
			Criteria criteria = new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMRequests", "REQUEST_MODE"), AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE, 0));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMRequests", criteria);
			if(!dataObject.isEmpty()){
				return true;
			}
			else{
				return false;
			}

		}catch (Exception e) {
			out.log(Level.SEVERE, e.getMessage());
		}
		return true;
	}

	/**
	 * False while any task of the request's task sets with execution status 1 or 2 has started and
	 * not finished; true otherwise, including when no such task exists or the query fails.
	 */
	public static boolean isWFTaskExecutionCompleted(Long requestId) {
		
		try {
			
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTask"));
			
			selectQuery.addJoin(new Join("ADSMReqMonitorTask", "ADSMReqMonitorTaskSet", new String[] {"REQ_MONITOR_TASKSET_ID"}, new String[] {"REQ_MONITOR_TASKSET_ID"}, 2));
			selectQuery.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMRequestsToReqMonitorMap", new String[] {"REQ_MONITOR_ID"}, new String[] {"REQ_MONITOR_ID"}, 2));
			
			Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "EXECUTION_STATUS"), new Long[] {1L, 2L}, 8);
			
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"), requestId, 0));
			
			
			selectQuery.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "EXECUTION_START_TIME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "EXECUTION_FINISH_TIME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"));
			
			
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			
			if(!dataObject.isEmpty()){
				
				Iterator iterator = dataObject.getRows("ADSMReqMonitorTask");
				
				Row row;
				Long startTime;
				Long finishTime;
				while (iterator.hasNext()) {
					row = (Row) iterator.next();
					
					startTime = (Long) row.get("EXECUTION_START_TIME");
					finishTime = (Long) row.get("EXECUTION_FINISH_TIME");

					// A task that has started but not finished is still running
					if (startTime != null && finishTime == null) {
						return false;
					}

				}	
				
			} 
		} catch (Exception ex) {
				ex.printStackTrace();
				return true;
			}
		return true;
	}

	/**
	 * True when the mode equals one of the manual modes from getManualRequestArray.
	 */
	public static boolean isManualRequest(final long requestMode) {
		final Long[] manualRequestArray = getManualRequestArray();
		return Arrays.stream(manualRequestArray).anyMatch(mode -> mode.longValue() == requestMode);
	}

	/**
	 * Manual, REST API, self-service API and self request modes all count as manual.
	 */
	public static Long[] getManualRequestArray() {
		return new Long[] {AutomationConstants.REQUEST_MANUAL_MODE, AutomationConstants.REQUEST_REST_API_MODE,
			AutomationConstants.REQUEST_SSP_API_MODE, AutomationConstants.SELF_REQUEST_MODE};
	}

	public static Long[] getAutoRequestArray() {
		return new Long[] {AutomationConstants.REQUEST_ROBO_MODE};
	}

	/**
	 * Returns the export columns for a template category. OU and contact templates use fixed
	 * columns; user, user modification, computer, group, group modification and shared mailbox
	 * templates take the bulk value columns of their layout view. An OU name column and a message
	 * column are appended for categories not excluded below. Contact gives five fixed columns plus
	 * OU name and message, seven in all; OU gives name, description, managed by and message.
	 */
	public static ArrayList getTemplateActionAttributes(Long templateCategoryID,boolean isMgmtModification,AdventNetResourceBundle rb) {
		ArrayList attributelist = new ArrayList();
		Properties attributeProp;
		try {
			if (templateCategoryID.compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId)==0) {
					attributeProp = new Properties();
					attributeProp.put("ATTRIB_ID", 9001);
					attributeProp.put("ATTRIB_LDAP_NAME", "name");
					attributeProp.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.name"));
					attributeProp.put("TABLE_NAME", "EMPTY");
					attributeProp.put("ATTRIB_COLUMN_NAME", "NAME");
					attributelist.add(attributeProp);

					attributeProp = new Properties();
					attributeProp.put("ATTRIB_ID", 9002);
					attributeProp.put("ATTRIB_LDAP_NAME", "description");
					attributeProp
							.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.desc"));
					attributeProp.put("TABLE_NAME", "EMPTY");
					attributeProp.put("ATTRIB_COLUMN_NAME", "DESCRIPTION");
					attributelist.add(attributeProp);

					attributeProp = new Properties();
					attributeProp.put("ATTRIB_ID", 9003);
					attributeProp.put("ATTRIB_LDAP_NAME", "managedBy");
					attributeProp.put("ATTRIB_DISP_NAME",
							rb.getString("admp.common.attrib_disp_name.managed_by"));
					attributeProp.put("TABLE_NAME", "EMPTY");
					attributeProp.put("ATTRIB_COLUMN_NAME", "MANAGED_BY");
					attributelist.add(attributeProp);

				} else if (templateCategoryID.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0) {
					attributeProp = new Properties();
					attributeProp.put("ATTRIB_ID", 9001);
					attributeProp.put("ATTRIB_LDAP_NAME", "name");
					attributeProp.put("ATTRIB_DISP_NAME",
							rb.getString("admp.common.attrib_disp_name.full_name"));
					attributeProp.put("TABLE_NAME", "EMPTY");
					attributeProp.put("ATTRIB_COLUMN_NAME", "FULL_NAME");
					attributelist.add(attributeProp);
				
					attributeProp = new Properties();
					attributeProp.put("ATTRIB_ID", 9007);
					attributeProp.put("ATTRIB_LDAP_NAME", "mail");
					attributeProp
							.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.e_mail_address"));
					attributeProp.put("TABLE_NAME", "EMPTY");
					attributeProp.put("ATTRIB_COLUMN_NAME", "EMAIL_ADDRESS");
					attributelist.add(attributeProp);
					
					attributeProp = new Properties();
					attributeProp.put("ATTRIB_ID", 9002);
					attributeProp.put("ATTRIB_LDAP_NAME", "description");
					attributeProp
							.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.desc"));
					attributeProp.put("TABLE_NAME", "EMPTY");
					attributeProp.put("ATTRIB_COLUMN_NAME", "DESCRIPTION");
					attributelist.add(attributeProp);

					attributeProp = new Properties();
					attributeProp.put("ATTRIB_ID", 9003);
					attributeProp.put("ATTRIB_LDAP_NAME", "manager");
					attributeProp
							.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.manager_ad"));
					attributeProp.put("TABLE_NAME", "EMPTY");
					attributeProp.put("ATTRIB_COLUMN_NAME", "MANAGER");
					attributelist.add(attributeProp);
					
					attributeProp = new Properties();
					attributeProp.put("ATTRIB_ID", 9006);
					attributeProp.put("ATTRIB_LDAP_NAME", "o365manager");
					attributeProp.put("ATTRIB_DISP_NAME",
							rb.getString("admp.common.attrib_disp_name.o365_manager"));
					attributeProp.put("TABLE_NAME", "EMPTY");
					attributeProp.put("ATTRIB_COLUMN_NAME", "O365MANAGER");
					attributelist.add(attributeProp);

				} 
			 else if (templateCategoryID.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0 
					||templateCategoryID.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0
					|| templateCategoryID.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0
					|| templateCategoryID.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0
					|| templateCategoryID.equals(FcExecuteActionConstants.groupModificationTemplateCategoryId)
					|| templateCategoryID.compareTo(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) == 0) {

				Long layoutViewId = FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID;

				// The layout view defaults to user creation; computer, group and shared mailbox
				// templates use their own views, and isMgmtModification switches user templates to
				// the modification view.
				if (templateCategoryID.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0) {
					layoutViewId = FcExecuteActionConstants.BCPC_LAYOUT_VIEW_ID;
				}else if(templateCategoryID.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0 || templateCategoryID.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0) {
					layoutViewId = FcExecuteActionConstants.BGC_LAYOUT_VIEW_ID;
				} else if (templateCategoryID.compareTo(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) == 0) {
					layoutViewId = ColumnConfiguration.getCVId("BSMC_LAYOUT", CommonUtil.ADMIN_LOGIN_ID);
				} else if (isMgmtModification) {
					layoutViewId = ColumnConfiguration.getCVId("BUM_LAYOUT", CommonUtil.ADMIN_LOGIN_ID);
				}
				
				ArrayList colList = ColumnConfiguration.getColumnList(layoutViewId, 2);
				HashMap map;
				for (int k = 0; k < colList.size(); k++) {
					map = (HashMap) colList.get(k);
					attributeProp = new Properties();
					// Only columns stored in the bulk value tables are exported.
					if (((String) map.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserSingleVals")
							|| ((String) map.get("TABLE_NAME")).equalsIgnoreCase("FcBulkObjectIndexDetails")
							|| ((String) map.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserSelectContainerVals")
							|| ((String) map.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserManagerVals")
							|| ((String) map.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserCustomAttrVals")) {
						attributeProp.put("ATTRIB_ID", (Integer) map.get("COLUMN_ID"));
						attributeProp.put("ATTRIB_LDAP_NAME", "EMPTY");
						attributeProp.put("ATTRIB_DISP_NAME", (String) map.get("COLUMN_NAME"));
						attributeProp.put("TABLE_NAME", "EMPTY");
						attributeProp.put("ATTRIB_COLUMN_NAME", (String) map.get("COL_NAME"));
						attributelist.add(attributeProp);
					}
				}
			}
			// User, user modification, OU and computer templates get no OU name column.
			if (templateCategoryID.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) != 0
					&& templateCategoryID.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) != 0
					&& templateCategoryID.compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId) != 0
					&& templateCategoryID.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) != 0) {
				attributeProp = new Properties();
				attributeProp.put("ATTRIB_ID", 9005);
				attributeProp.put("ATTRIB_LDAP_NAME", "ouName");
				attributeProp.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.ou_name"));
				attributeProp.put("TABLE_NAME", "EMPTY");
				attributeProp.put("ATTRIB_COLUMN_NAME", "OU_NAME");
				attributelist.add(attributeProp);
			}
			// User, user modification, computer, group and group modification templates get no
			// message column.
			if (templateCategoryID.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) != 0
					&& templateCategoryID.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) != 0
					&& templateCategoryID.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) != 0
					&& templateCategoryID.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) != 0
					&& templateCategoryID.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) != 0) {
				attributeProp = new Properties();
				attributeProp.put("ATTRIB_ID", 9004);
				attributeProp.put("ATTRIB_LDAP_NAME", "message");
				attributeProp.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.message"));
				attributeProp.put("TABLE_NAME", "EMPTY");
				attributeProp.put("ATTRIB_COLUMN_NAME", "CREATION_MESSAGE");
				attributelist.add(attributeProp);
			}
		  }
		catch (Exception ex) {
				ex.printStackTrace();
			}

			return attributelist;
		}

	/**
	 * Maps a template category to its export file base name; any other value, including null,
	 * gives ADMPWorkflowExecutedResult since the comparisons call equals on the constants.
	 */
	public static String getExportFileName(Long templateCategoryID){
		String exportFileName="ADMPWorkflowExecutedResult";
		if(FcExecuteActionConstants.userCreationTemplateCategoryId.equals(templateCategoryID)){
			exportFileName="UserCreationStatus";
		}else if(FcExecuteActionConstants.ouCreationTemplateCategoryId.equals(templateCategoryID)){
			exportFileName="OUCreationStatus";
		}else if(FcExecuteActionConstants.contactCreationTemplateCategoryId.equals(templateCategoryID)){
			exportFileName="ContactCreationStatus";
		}else if(FcExecuteActionConstants.groupCreationTemplateCategoryId.equals(templateCategoryID)){
			exportFileName="GroupCreationStatus";
		}else if(FcExecuteActionConstants.groupModificationTemplateCategoryId.equals(templateCategoryID)){
			exportFileName="GroupModificationStatus";
		}else if(FcExecuteActionConstants.computerCreationTemplateCategoryId.equals(templateCategoryID)){
			exportFileName="ComputerCreationStatus";
		}else if (FcExecuteActionConstants.userModificationTemplateCategoryId.equals(templateCategoryID)) {
			exportFileName = "UserModificationStatus";
		} else if (FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId.equals(templateCategoryID)) {
            exportFileName = "SharedMailboxCreationStatus";
        }
		return exportFileName;
	}
}
