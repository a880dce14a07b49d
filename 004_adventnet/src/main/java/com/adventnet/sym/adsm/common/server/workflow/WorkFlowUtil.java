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

public class WorkFlowUtil {
    private static Logger out = Logger.getLogger("WFLogger");

    /**
     * The status values mirror the WORKFLOW_STATUS column; the history query compares these
     * numbers against the rows it reads.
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

    public static int TASKSET_SCHEDULER_STARTED = 0;
    public static int TASKSET_SCHEDULER_YET_TO_COMMIT = 1;
    public static int TASKSET_SCHEDULER_COMMITED = 2;

    /**
     * Request states, kept apart from the per-step workflow statuses above.
     */
    public static int WORKFLOW_REQUEST_STAUS_OPEN = 1;
    public static int WORKFLOW_REQUEST_STAUS_CLOSED = 2;
    public static int WORKFLOW_REQUEST_STAUS_ERROR = 3;
    public static int WORKFLOW_REQUEST_STAUS_CANCELLED = 4;
    public static int WORKFLOW_REQUEST_STAUS_EXPIRED = 5;

    public static Long WORKFLOW_PRE_STAUS_EXECUTOR = 1L;
    public static Long WORKFLOW_PRE_STAUS_APPROVER = 2L;
    public static final String[] WORKFLOW_USER_PROPS = {"LOGIN_ID", "NAME", "FULL_NAME", "DOMAINNAME"};
    public static final String[] WORKFLOW_TECH_PROPS = {"LOGIN_ID", "NAME", "FULL_NAME", "DOMAINNAME", "EMAIL_ADDRESS"};

    /**
     * Indexed by category number: index 0 and the unused slots hold empty strings. Index 8 reuses
     * the user request module.
     */
    public static final String[] WF_REQUEST_MODULE_NAME = {"", "USERMODIFYREQ", "GROUPMODIFYREQ", "COMPUTERMODIFYREQ", "CONTACTMODIFYREQ", "PERMMGMTREQ", "", "", "USERMODIFYREQ"};

    /**
     * Indexed by sub-category number, with empty strings in the unused slots, so an index past the
     * last entry throws.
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
     * Maps a display position to a sub-category id; positions 2 and 3 are swapped relative to
     * their ids.
     */
    public static final Integer[] WORKFLOW_SUBCATAGORY_ID = {0, 1, 3, 2, 4};
    /**
     * Parallel to the category indexes used by WF_REQUEST_MODULE_NAME; both arrays have nine
     * entries.
     */
    public static final Integer[] WF_CREATEREQUEST_REPORTID = {0, 15, 109, 210, 901, 8001, 15, 109, 15};
    public static final Integer[] WF_CREATEREQUEST_POPUPID = {0, 31, 32, 33, 34, 0};
    /**
     * Index 0 is empty so that category numbers starting at 1 can index the array directly.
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

    public static String[] SELECT_QUERY_TABLES = {"ADSMRequests", "ADSMRequestDetails", "AaaUser"};
    public static Integer[] WF_CONFIG_ATTRIBUTES = {11006, 11007, 11011, 11012};
    public static Integer[] WF_MODIFIER_COLUMNS = {11021, 11023, 11024, 11025};
    public static Integer[] WF_MULTIVALUE_COLUMNS = {11021};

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

    public static Long[] O365_GROUP_MGMT_ACTION_IDS = {86L, 87L};
    /**
     * Holds the same ids as O365_MGMT_ACTIONS below, but as Longs; a lookup done by string must
     * use the list and a lookup done by Long must use this array, so both have to be kept in step
     * when ids are added.
     */
    public static Long[] O365_MGMT_ACTION_IDS = {19L, 20L, 60L, 61L, 62L, 63L, 64L, 65L, 66L, 67L, 68L, 69L, 70L, 71L, 72L, 73L, 74L, 75L, 77L, 78l, 79l, 80L, 81L, 82L, 83L, 86L, 87L, 91L, 93l};
    public static List<String> O365_MAILBOX_MGMT_ACTION_LIST = Arrays.asList("66", "67", "68", "69", "70", "71", "72", "73", "77", "78", "79", "80", "83", "93");
    public static String[] O365_RECIPIENT_TYPE_LIST = {"UserMailbox", "DiscoveryMailbox", "SharedMailbox", "RoomMailbox", "EquipmentMailbox", "MailContact", "MailUniversalDistributionGroup", "MailUniversalSecurityGroup"};
    public static List<String> O365_MGMT_ACTIONS = Arrays.asList("19", "20", "60", "61", "62", "63", "64", "65", "66", "67", "68", "69", "70", "71", "72", "73", "74", "75", "77", "78", "79", "80", "81", "82", "83", "86", "87", "91", "92", "93", "90L");
    public static Long[] GROUP_MGMT_ACTION_IDS = {8L, 9L, 35L, 36L, 44L, 45L, 54L, 55L};
    public static Long[] TP_SRC_ENABLED_ACTION_IDS = {1L, 2L, 3L, 4L, 5L, 6L, 8L, 9L, 10L, 11L, 12L, 13L, 14L, 15L, 16L, 17L, 18L, 19L, 20L, 21L, 23L, 24L, 25L, 41L, 42L, 43L, 44L, 45L, 56L, 57L, 61L, 62L, 63L, 64L, 65L, 66L, 67L, 68L, 69L, 70L, 71L, 72L, 73L, 74L, 75L, 76L, 77L, 78l, 79l, 80L, 81L, 82L, 83L, 86L, 87L, 89L, 91L, 92L, 93l, 5003L, 5004L, 5006L, 5007L, 5008L, 5009L};
    public static Long[] GROUP_AUTOMATION_ACTION_ID = {41L, 42L, 43L, 44L, 45L};
    public static Long[] NO_INPUT_ACTION_IDS = {1L, 2L, 3L, 5L, 12L, 16L, 17L};
    public static final Long CREATE_COMPUTERS_ACTION_ID = 40L;
    /**
     * Built from the named constants, so it must stay below CREATE_COMPUTERS_ACTION_ID; static
     * fields are set in the order they appear, and moving this line above it would leave a null in
     * the array.
     */
    public static Long[] TEMPLATE_ACTION_IDS = {WorkFlowUtil.CREATE_USER_ACTION_ID, WorkFlowUtil.CREATE_BULK_USER_ACTION_ID, WorkFlowUtil.CREATE_GROUP_ACTION_ID, WorkFlowUtil.CREATE_CONTACT_ACTION_ID,
        WorkFlowUtil.MODIFY_USER_ACTION_ID, WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID};

    public static final Long ENABLE_AUTO_REPLY_ID = 18L;

    public static final Long DELETE_USER_ACTION_ID = 3L;
    public static final Long DISABLE_USER_ACTION_ID = 1L;
    public static final Long ENABLE_USER_ACTION_ID = 2L;
    public static final Long CSV_MODIFY_NTFS_PERMISSIONS_ACTION_ID = 5005L;

    public static final Long SET_FOLDER_PERMISSION_ACTION_ID = 5003L;
    public static Long[] SET_FOLDER_PERMISSIONS_IDS = {5003L, 5007L};
    public static Long[] REMOVE_FOLDER_PERMISSIONS_IDS = {5004L, 5008L};

    public static final Long SEND_NOTIFICATION_ACTION_ID = 89L;
    public static Long[] MOVE_OBJECT_ACTION_IDS = {4L, 34L, 42L, 53L};
    /**
     * This array also reads constants declared above it; the same ordering rule applies.
     */
    public static Long[] OBJECT_ACTION_IDS = {3L, 33L, 41L, 51L, WorkFlowUtil.DELETE_MICROSOFT_365_USERS_ACTION_ID, WorkFlowUtil.CREATE_CONTACT_ACTION_ID, WorkFlowUtil.CREATE_GROUP_ACTION_ID,
        WorkFlowUtil.CREATE_USER_ACTION_ID,WorkFlowUtil.CSV_MODIFY_NTFS_PERMISSIONS_ACTION_ID, WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID};
    public static Long[] DELETE_OBJECT_ACTION_IDS = {3L, 33L, 41L, 51L};
    public static Long[] WFREQUEST_ACTION_IDS = {3L, 33L, 41L, 51L, WorkFlowUtil.MODIFY_USER_ACTION_ID};
    public static Long PASSWORD_ACTION_ID = 6l;
    public static final Long CREATE_REQUEST_MENUID = 11L;
    public static final Integer DEFAULT_WORKFLOW_ID = 1;
    public static final Long SSP_WF_APPROVAL_PASSWORD_ACTION_ID = 4001L;
    public static final Long SSP_WF_APPROVAL_UNLOCK_USER_ACTION_ID = 4002L;

    public static final Long ADD_FOLDER_PERMISSION_ACTION_ID = 5001L;
    public static final Long REMOVE_FOLDER_PERMISSION_ACTION_ID = 5002L;
    public static final Long REQ_EXE_REVERT_PERMISSION_ACTION_ID = 1L;

    public static final Long ACCOUNT_EXPIRES_ACTION_ID = 25L;

    public static final Long ASSIGN_PERMISSION_TO_FOLDER = 1L;
    public static final Long ADD_TO_GROUP_HAVING_SAME_PERMISSION = 2L;
    public static final Long ADD_TO_GROUP_ASSIGN_PERMISSION_TO_GROUP = 3L;
    public static final Long APPLY_CHANGES_TO_ALL_ROWS_FOR_FOLDER = 4L;
    public static final Long APPLY_CHANGES_TO_ALL_ROWS_IN_TASK = 5L;
    public static final Long REMOVE_PERMISSION_FROM_FOLDER = 6L;
    public static final Long REMOVE_PERMISSION_FROM_FOLDER_BY_REMOVE_FROM_GROUP = 7L;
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
     * Starts empty and is shared by every caller; whatever fills it changes what all of them see.
     */
    public static final ArrayList<Long> ADD_TO_GROUP_ACTION_IDS_LIST = new ArrayList<>();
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
     * Shared by every caller for the life of the class. Hashtable synchronizes each single call,
     * but a check followed by a put is not atomic as a pair.
     */
    public static Hashtable<Long, DataObject> cvcMgmtDataObjectCache = new Hashtable<>();
    
    /**
     * History of the live table without the creation step.
     */
    public static ArrayList<HashMap> getRequestWorkFlowDetails(Long requestId, Long currentLoginId) {
        return getRequestWorkFlowDetails(requestId, currentLoginId, false);
    }

    /**
     * History of the live table; withCreationDetails decides whether the REQUESTED step is
     * included.
     */
    public static ArrayList<HashMap> getRequestWorkFlowDetails(Long requestId, Long currentLoginId, boolean withCreationDetails) {
        return getRequestWorkFlowDetails(requestId, currentLoginId, withCreationDetails, null);
    }

    /**
     * Builds the request history as one map per workflow step, with the keys workflow_modifier_id,
     * workflow_element_id, workflow_element_name, modifier, modified_time and comments.
     * currentLoginId is not read here. Any failure is printed and swallowed, so callers get an
     * empty or partial list and never an exception.
     */
    public static ArrayList<HashMap> getRequestWorkFlowDetails(Long requestId, Long currentLoginId, boolean withCreationDetails, String archiveTime) {

        ArrayList<HashMap> reqWorkFlowDetails = new ArrayList<HashMap>();
        Connection conn = null;
        DataSet dataSet = null;
        try {
            String adsmRequestWorkflowDetailsTable = WFRuleConstants.ADSMRequestWorkflowDetails;
            // archived history is kept in a table suffixed with the archive time
            if (archiveTime != null) {
                adsmRequestWorkflowDetailsTable = adsmRequestWorkflowDetailsTable + "_" + archiveTime;
            }
            SelectQuery q = new SelectQueryImpl(Table.getTable(adsmRequestWorkflowDetailsTable));
            q.addJoin(new Join(adsmRequestWorkflowDetailsTable, WFRuleConstants.ADSMWorkFlowStatus, new String[]{
                        "WORKFLOW_STATUS"
                    }, new String[]{
                        "WORKFLOW_STATUS"
                    }, 1));
            // Selecting every column of both joined tables lets the loop read the status name from
            // the status table next to the detail columns.
            q.addSelectColumn(Column.getColumn(null, "*"));
            Criteria c = new Criteria(Column.getColumn(adsmRequestWorkflowDetailsTable, "REQUEST_ID"), requestId, 0);
            q.setCriteria(c);
            // Ascending MODIFIED_TIME puts the oldest step first, so the returned list is in the
            // order the request moved through the workflow.
            q.addSortColumn(new SortColumn(Column.getColumn(adsmRequestWorkflowDetailsTable, "MODIFIED_TIME"), true));
            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            dataSet = relAPI.executeQuery(q, conn);
            String comments = "";
            while (dataSet.next()) {

                HashMap map = new HashMap();

                Object wfELementId = dataSet.getValue("WORKFLOW_STATUS");
                // Rows with the REQUESTED status are left out of the history unless creation
                // details were asked for; every other status is always returned. The value is cast
                // to Integer, so the WORKFLOW_STATUS column must come back as an Integer; a null
                // there throws, and the outer catch then returns whatever rows were already
                // collected.
                if (((Integer) wfELementId).intValue() == WORKFLOW_STATUS_REQUESTED && !withCreationDetails) {
                    continue;
                }
                Long modifierId = (Long) dataSet.getValue("MODIFIER");
                map.put("workflow_modifier_id", modifierId);
                map.put("workflow_element_id", wfELementId);
                // A missing status name becomes an empty string, so callers never get null under
                // this key.
                map.put("workflow_element_name", dataSet.getValue("WORKFLOW_STATUS_NAME") != null ? dataSet.getValue("WORKFLOW_STATUS_NAME").toString() : "");

                // The modifier is read again for the name lookup; it is the same value already
                // stored under workflow_modifier_id.
                Long loginId = (Long) dataSet.getValue("MODIFIER");
                String fullName;
                // A stored modifier name is preferred. Only when it is null is the name looked up
                // from the login id, which costs one extra lookup per such row.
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

            // Logs the full list at INFO for every call, so the log grows with the size of each
            // request's history.
            out.log(Level.INFO, "Request History who modified at what time for requestId :" + requestId + " details :" + reqWorkFlowDetails);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both the success and the failure path, so the connection is returned even
            // when the query or a cast throws.
            DBUtil.closeDataSetAndConnection(dataSet, conn);
        }
        return reqWorkFlowDetails;
    }
}
