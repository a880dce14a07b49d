/*
 * Reads and writes workflow policy records for directory groups, OUs and two built-in entries, and
 * keeps three stores in step: the policy table, its board assignments and the login-to-policy
 * mapping. Listing calls build select queries, run them and turn each result row into JSON,
 * merging a policy's several board rows into one entry. Adding a policy inserts the policy row,
 * then its board rows, then optional requester data and member updates. Enabling or disabling sets
 * the policy status and then the board statuses. Changes that touch mapped logins hand each login
 * to a shared thread pool, reached through the lazily created singleton, which rebuilds that
 * login's group data in the background.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPGroupAuthenticator;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.RequesterPolicyHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.SelfRequesterUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterPolicy;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * This class is specifically used for all the policy related queries in Workflow Group module
 * </p>
 *
 */
public class WorkflowGroupHandler
{
    /**
     * Table names used by every query and row in this class; they are public, static and not
     * final, so any reassignment would redirect all of these reads and writes.
     */
    public static String POLICY_BASED_WFT                       = "PolicyBasedWFT";
    public static String LOGINID_VS_POLICYID_MAPPING            = "LoginIdVsPolicyIdMapping";
    public static String ADSM_BOARD_POLICIES                    = "ADSMBoardPolicies";

    /**
     * Negative ids mark entries that have no directory object behind them: addLoginVsPolicyMapping
     * stores "-" as their object GUID. Rows with -1 are left out of the mapping reads, so -1 only
     * signals direct-user membership, which isExcludeGroupData checks.
     */
    public static final long DIRECT_USER_POLICY_ID              = -1L;
    public static final long ALL_USERS_POLICY_ID                = -2L;
    public static final long ALL_MANAGERS_POLICY_ID             = -3L;

    /**
     * Holds -2 and -3 but not -1; deleteWFPolicies removes these ids from its input so the two
     * built-in entries can never be deleted through it. The list comes from Arrays.asList, so it
     * is fixed-size.
     */
    public static final List<Long> BUILT_IN_POLICIES            = Arrays.asList(ALL_USERS_POLICY_ID, ALL_MANAGERS_POLICY_ID);

    /**
     * One executor serves every instance; the constructor creates it on first use and
     * updateGroupBasedWFT submits the background Action jobs to it.
     */
    private static ThreadPoolExecutor THREAD_POOL_EXECUTOR      = null;
    /**
     * Volatile so that the double-checked locking in getHandler never publishes a partly built
     * instance to another thread.
     */
    private static volatile WorkflowGroupHandler instance       = null;

    public WorkflowGroupHandler()
    {
        // With a bounded queue of 500, the pool runs up to 5 threads and starts threads 6 to 10
        // only once the queue is full; those extra threads stop after 10 idle seconds. A job that
        // arrives while all 10 threads are busy and 500 jobs are waiting is rejected with an
        // exception.
        if (THREAD_POOL_EXECUTOR == null) {
            int maximumPoolSize = 10;
            int corePoolSize    = 5;
            THREAD_POOL_EXECUTOR    = new ThreadPoolExecutor(corePoolSize, maximumPoolSize,
                                                    10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(500));
        }
    }

    /**
     * Get Handler.
     *
     * @return WorkflowGroupHandler instance.
     */
    public static WorkflowGroupHandler getHandler()
    {
        // The first check skips the lock on every call after creation; the second check, inside
        // the lock, stops two threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (WorkflowGroupHandler.class) {
                if (instance == null) {
                    instance = new WorkflowGroupHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Add Direct User policy mapping.
     *
     * @param loginId login ID
     */
    public static void addDirectUsersForWftPolicyMapping(long loginId) {
        // Stores a single mapping row with policy -1, which isExcludeGroupData later finds; the
        // mapping reads in this class skip that row.
        addLoginVsPolicyMapping(Collections.singletonList(DIRECT_USER_POLICY_ID), loginId);
    }

    /**
     * Add Login vs Policy mapping.
     *
     * @param policyIdList list of policy IDs
     * @param loginId      loginId
     */
    public static void addLoginVsPolicyMapping(final List<Long> policyIdList, final Long loginId)
    {
        try
        {
            final DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            // Looked up once before the loop, so a batch of several policies costs one GUID lookup
            // rather than one per policy.
            final Hashtable<Long, String> policyIdVsObjectGuid = WFRequesterUtil.getPolicyIDvsObjectGuid();
            for (final long policyId : policyIdList)
            {
                final Row row = new Row(LOGINID_VS_POLICYID_MAPPING);
                row.set("LOGIN_ID", loginId);
                row.set("POLICY_ID", policyId);
                // Negative ids, namely the direct-user and built-in entries, have no directory
                // object, so "-" is stored instead of a GUID. A positive id that is missing from
                // the table gets a null GUID from Hashtable.get.
                if (policyId < 0)
                {
                    row.set("OBJECT_GUID", "-");
                }
                else
                {
                    row.set("OBJECT_GUID", policyIdVsObjectGuid.get(policyId));
                }
                dataObject.addRow(row);
            }

            // All the rows built in the loop are sent in a single add call after the loop
            // finishes. A null element in the list fails on unboxing, which the catch below
            // prints, so nothing is added in that case.
            CommonUtil.getPersistence().add(dataObject);
        }
        catch (final Exception ex)
        {
            // Failures are only printed; the caller gets no signal that the mapping was not
            // stored.
            ex.printStackTrace();
        }
    }

    /**
     * Get login vs one or more policy mapped LoginIDs.
     *
     * @return Map of LoginId Vs mapped PolicyIds
     */
    public static Map<Long, List<Long>> getLoginIdVsPolicyId()
    {
        return getWftMapping(Boolean.TRUE);
    }

    /**
     * Get policy vs one or more login mapped PolicyIds.
     *
     * @return Map of policyIds Vs mapped LoginID
     */
    public static Map<Long, List<Long>> getPolicyIdVsLoginId()
    {
        return getWftMapping(Boolean.FALSE);
    }

    /**
     * Get mapping of WFT one or more POLICY/LOGIN vs LOGIN/POLICY mapping depends upon value of loginVsPolicy flag.
     *
     * @param loginVsPolicy Flag to derive POLICY vs LOGIN or LOGIN vs POLICY
     * @return Mapping of Login vs policyIds when true ### Mapping of policyId vs loginIds when false
     */
    private static Map<Long, List<Long>> getWftMapping(final boolean loginVsPolicy)
    {
        final Map<Long, List<Long>> hashMap = new HashMap<>();
        try
        {
            // The flag swaps which column becomes the map key. For rows (login 5, policy 10), (5,
            // 11) and (6, 10), true gives {5=[10, 11], 6=[10]} and false gives {10=[5, 6],
            // 11=[5]}.
            final String key    = (loginVsPolicy) ? "LOGIN_ID" : "POLICY_ID";
            final String value  = (loginVsPolicy) ? "POLICY_ID" : "LOGIN_ID";

            final SelectQuery sq = new SelectQueryImpl(Table.getTable(LOGINID_VS_POLICYID_MAPPING));
            sq.addSelectColumn(new Column(LOGINID_VS_POLICYID_MAPPING, "POLICY_ID"));
            sq.addSelectColumn(new Column(LOGINID_VS_POLICYID_MAPPING, "LOGIN_ID"));
            // Direct-user rows (-1) are left out, while built-in policy ids -2 and -3 still
            // appear.
            sq.setCriteria(new Criteria(Column.getColumn(LOGINID_VS_POLICYID_MAPPING, "POLICY_ID"), DIRECT_USER_POLICY_ID, QueryConstants.NOT_EQUAL));

            final DataObject dataObject = CommonUtil.getPersistence().get(sq);
            final Iterator it = dataObject.getRows(LOGINID_VS_POLICYID_MAPPING);
            while (it.hasNext())
            {
                final Row row = (Row) it.next();
                final long keyId   = (long) row.get(key);
                final long valueId = (long)row.get(value);

                // getOrDefault hands back a new, unstored list for a key that has not been seen
                // yet, so the put is what records that list; for a key already present, the put
                // re-stores the same list.
                final List<Long> valueList = hashMap.getOrDefault(keyId, new ArrayList<>());
                valueList.add(valueId);
                hashMap.put(keyId, valueList);
            }
        }
        catch (final Exception ex)
        {
            ex.printStackTrace();
        }
        return hashMap;
    }

    /**
     * Get the PolicyID for the corresponding login ID.
     *
     * @param loginId  login ID
     * @return List of policyIds for the corresponding loginId
     */
    public static List<Long> getPolicyIdForLoginId(final long loginId)
    {
        // Stays empty when the login has no policy rows or when the query fails, so callers cannot
        // tell these two cases apart.
        final List<Long> policyId = new ArrayList<>();
        try
        {
            final SelectQuery query = new SelectQueryImpl(Table.getTable(LOGINID_VS_POLICYID_MAPPING));
            query.addSelectColumn(new Column(LOGINID_VS_POLICYID_MAPPING, "POLICY_ID"));
            query.addSelectColumn(new Column(LOGINID_VS_POLICYID_MAPPING, "LOGIN_ID"));
            // Both conditions must hold: the row belongs to this login and is not the direct-user
            // marker (-1).
            query.setCriteria(
                    (new Criteria(Column.getColumn(LOGINID_VS_POLICYID_MAPPING, "POLICY_ID"), DIRECT_USER_POLICY_ID, QueryConstants.NOT_EQUAL))
                            .and(Column.getColumn(LOGINID_VS_POLICYID_MAPPING, "LOGIN_ID"), loginId, QueryConstants.EQUAL)
            );

            final DataObject dataObj = CommonUtil.getPersistence().get(query);
            final Iterator<?> it = dataObj.getRows(LOGINID_VS_POLICYID_MAPPING);
            while (it.hasNext())
            {
                final Row row = (Row) it.next();
                final long valueId = (long)row.get("POLICY_ID");
                policyId.add(valueId);
            }
        }
        catch (final Exception ex)
        {
            ex.printStackTrace();
        }
        return policyId;
    }

    /**
     * Get the query to fetch the workflow Policy details
     *
     * @param tableName     Group or OU details table
     * @param boardIds      List of boardId
     * @param searchText    search text
     * @param sortColumn    column to be sorted
     * @param isAscending   is ascending or descending
     * @param domainList    List of domain name
     * @return SelectQuery  return the query to be executed
     */
    private static SelectQuery getPolicyBasedQuery(final String tableName, final ArrayList boardIds, String searchText, String sortColumn, final boolean isAscending, final ArrayList domainList, final ArrayList wfGroupIds)
    {
        // Maps UI column names to real table columns; for example, "FULL_NAME" on the group table
        // becomes "GROUP_NAME".
        sortColumn = WorkflowGroupHandler.columnNameConversion(sortColumn, tableName);

        final Table pbwf = Table.getTable(POLICY_BASED_WFT);
        final Table detailsTable  = Table.getTable(tableName);
        final Table abp  = Table.getTable(ADSM_BOARD_POLICIES);
        final SelectQuery selectQuery = new SelectQueryImpl(pbwf);
        final Join join     = new Join(pbwf, detailsTable, new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, Join.INNER_JOIN);
        final Join boardJoin= new Join(pbwf, abp, new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, Join.INNER_JOIN);

        selectQuery.addJoin(join);
        selectQuery.addJoin(boardJoin);

        // When the converted column is DOMAIN_NAME, the policy table's domain is the only sort.
        // Otherwise the name column sorts first and the domain breaks ties, both in the same
        // direction.
        if (!sortColumn.equalsIgnoreCase("DOMAIN_NAME")) {
            selectQuery.addSortColumn(new SortColumn(new Column(tableName, sortColumn), isAscending));
        }
        selectQuery.addSortColumn(new SortColumn(new Column(POLICY_BASED_WFT, "DOMAIN_NAME"), isAscending));

        // Wraps the text in wildcards for a contains-style LIKE match; "fin" becomes "*fin*", and
        // an empty string becomes "**", which matches every name.
        searchText = "*" + searchText + "*";

        Criteria cri;

        if (tableName.equalsIgnoreCase("ADSMGroupGeneralDetails")) {
            cri = new Criteria(Column.getColumn(tableName, "GROUP_NAME"), searchText, QueryConstants.LIKE);
        } else {
            cri = new Criteria(Column.getColumn(tableName, "NAME"), searchText, QueryConstants.LIKE);
        }

        if (domainList.size() > 0){
            // The domain and board filters are ANDed onto the name search, so a row must pass all
            // three.
            cri = cri.and(new Criteria(new Column(POLICY_BASED_WFT, "DOMAIN_NAME"), domainList.toArray(), QueryConstants.IN));
        }

        if(boardIds.size() > 0){
            cri = cri.and(new Criteria(new Column(ADSM_BOARD_POLICIES, "BOARD_ID"), boardIds.toArray(), QueryConstants.IN));
        }
        if (wfGroupIds.size() > 0) {
            // The OR sits outside all the earlier filters, giving (search AND domain AND board) OR
            // policy-in-list, so a listed policy id is returned whatever its name, domain or
            // boards.
            cri = cri.or(new Criteria(new Column(POLICY_BASED_WFT, "POLICY_ID"), wfGroupIds.toArray(), QueryConstants.IN));
        }

        selectQuery.setCriteria(cri);

        selectQuery.addSelectColumn(new Column(POLICY_BASED_WFT, "*"));
        selectQuery.addSelectColumn(new Column(ADSM_BOARD_POLICIES, "*"));
        selectQuery.addSelectColumn(new Column(tableName, "*"));

        return selectQuery;
    }

    private static SelectQuery getCustomQuery(final List<Long> boardIds, String searchText, final List<String> domainList, final List<Long> wfGroupIds, final long policyId, AdventNetResourceBundle rb) {
        // The same resource key serves as the entry's display name in getCustomDetails; the search
        // text is matched against its localized text.
        final String title = (policyId == ALL_USERS_POLICY_ID)
                ? "reports.advanced_filter.all" : "admp.deleg.hdt_deleg.cre_role.action_name.all_mgrs";
        // Returns null, meaning the entry is not shown, when a non-blank search text does not
        // appear in the localized title (case ignored), unless the policy id is in wfGroupIds.
        if (StringUtils.isNotBlank(searchText) && !rb.getString(title).toLowerCase().contains(searchText.toLowerCase()) && !wfGroupIds.contains(policyId)) {
            return null;
        }
        if (!domainList.isEmpty()) {
            // All-users checks the self-requester domain list and all-managers checks the general
            // configured domain list. The entry is dropped only when none of the requested domains
            // is in that list; one match is enough.
            final List<String> configuredDomain = (policyId == ALL_USERS_POLICY_ID)
                    ? SelfRequesterUtil.getConfigDomainFlatNameList() : DomainUtil.getConfiguredDomainFlatNameList();
            if (domainList.stream().noneMatch(configuredDomain::contains)) {
                return null;
            }
        }

        final Table pbwf = Table.getTable(POLICY_BASED_WFT);
        final Table abp  = Table.getTable(ADSM_BOARD_POLICIES);
        final SelectQuery selectQuery = new SelectQueryImpl(pbwf);
        selectQuery.addSelectColumn(new Column(null, "*"));
        selectQuery.addJoin(new Join(pbwf, abp, new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, Join.INNER_JOIN));

        // A policy has one row in the policy table and one or more board rows, so the join can
        // return several rows for this single id.
        Criteria cri = new Criteria(new Column(POLICY_BASED_WFT, "POLICY_ID"), policyId, QueryConstants.EQUAL);
        if (boardIds.size() > 0){
            cri = cri.and(new Column(ADSM_BOARD_POLICIES, "BOARD_ID"), boardIds.toArray(), QueryConstants.IN);
        }
        if (wfGroupIds.size() > 0) {
            // Unlike in getPolicyBasedQuery this is an AND, so a non-empty wfGroupIds that lacks
            // this policy id makes the query return no rows.
            cri = cri.and(new Criteria(new Column(POLICY_BASED_WFT, "POLICY_ID"), wfGroupIds.toArray(), QueryConstants.IN));
        }
        selectQuery.setCriteria(cri);
        return selectQuery;
    }

    /**
     * Executes the query and retrieve details.
     *
     * @param tableName     Group or OU details table
     * @param selectQuery   SelectQuery to execute
     * @return JSONArray    contains the details of Workflow Policies
     */
    private static JSONArray getPolicyDetails(final String tableName, final SelectQuery selectQuery, AdventNetResourceBundle rb)
    {
        final JSONArray policyList = new JSONArray();

        DataSet dataSet = null;
        Connection connection = null;
        // The name column depends on the details table: NAME for the OU table, GROUP_NAME for
        // anything else.
        String policyName = "GROUP_NAME";

        if(tableName.equalsIgnoreCase("ADSMOUDetails")) {
            policyName = "NAME";
        }

        try
        {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);

            // Tracks the policy id of the last stored object so that consecutive rows of the same
            // policy, one per board, merge into a single entry.
            Long previousId = -1L;

            while (dataSet.next()){

                JSONObject jsonObject = new JSONObject();

                final String classType  = dataSet.getValue("OBJECT_CLASS").toString();
                final Long boardId      = (Long) dataSet.getValue("BOARD_ID");
                final Long uniqueId     = (Long) dataSet.getValue("POLICY_ID");
                final String domainName = dataSet.getValue("DOMAIN_NAME").toString();
                final String fullname   = dataSet.getValue(policyName).toString();
                String businessRole     = "";

                // A board id that matches none of the five known boards leaves the role as an
                // empty string, which is still appended when rows merge.
                if(boardId.equals(WorkFlowUserHandler.REQUESTER_BOARD_ID)){
                    businessRole = rb.getString("admp.workflow.business_workflow.wf_elements_requestor");
                }
                else if(boardId.equals(WorkFlowUserHandler.REVIEWER_BOARD_ID)){
                    businessRole = rb.getString("admp.workflow.business_workflow.wf_elements_reviewer");
                }
                else if(boardId.equals(WorkFlowUserHandler.APPROVER_BOARD_ID)){
                    businessRole = rb.getString("admp.workflow.business_workflow.wf_elements_approver");
                }
                else if(boardId.equals(WorkFlowUserHandler.EXECUTOR_BOARD_ID)){
                    businessRole = rb.getString("admp.workflow.business_workflow.wf_elements_executor");
                }
                else if(boardId.equals(WorkFlowUserHandler.SELF_REQUESTER_BOARD_ID)){
                    businessRole = rb.getString("admp.workflow.business_workflow.wf_elements_self_requester");
                }

                // Merging only looks at the last element, so it works only when a policy's rows
                // arrive one after another. For example, rows (7, requester board) and then (7,
                // approver board) give one entry whose BUSINESS_ROLE is the two localized labels
                // joined by a comma.
                if(previousId.equals(uniqueId)){
                    JSONObject json     = policyList.getJSONObject(policyList.length() - 1);
                    String previousRole = json.getString("BUSINESS_ROLE");
                    json.put("BUSINESS_ROLE", previousRole + "," + businessRole);
                    continue;
                }else{
                    jsonObject.put("BUSINESS_ROLE", businessRole);
                }

                jsonObject.put("uniqueId",      uniqueId);
                jsonObject.put("chkBoxId",      "Group_" + uniqueId.toString());
                jsonObject.put("LoginId", uniqueId);
                jsonObject.put("GROUP_ID",      uniqueId);
                jsonObject.put("ClassType",     classType);
                jsonObject.put("Account Status", dataSet.getValue("STATUS").toString());
                jsonObject.put("FULL_NAME",     fullname);
                jsonObject.put("DOMAIN_NAME",   domainName);
                jsonObject.put("DOMAINNAME",    domainName);
                jsonObject.put("EMAIL_ADDRESS", "-");
                // This runs once for each new policy row, so large result sets trigger one
                // requester-role lookup per policy.
                jsonObject.put("REQUESTER_ROLE_NAME", RequesterPolicyHandler.getRequesterRolesForOUAndGroups(uniqueId));

                previousId = uniqueId;
                policyList.put(jsonObject);
            }

        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally {
            // Runs on both success and failure, so the connection taken from RelationalAPI is
            // always handed back. After a failure the caller still gets whatever entries were
            // built before it.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }

        return policyList;
    }

    /**
     * Passes the all-users id (-2) to the shared query and formatting helpers; an empty object
     * means the entry was filtered out or not found.
     */
    public static JSONObject getAllUsersDetails(final List<Long> boardIds, final String searchText, final List<String> domainList, final List<Long> wfGroupIds, AdventNetResourceBundle rb) {
        return getCustomDetails(getCustomQuery(boardIds, searchText, domainList, wfGroupIds, ALL_USERS_POLICY_ID, rb), rb);
    }

    /**
     * Same as getAllUsersDetails but with the all-managers id (-3).
     */
    public static JSONObject getAllManagersDetails(final List<Long> boardIds, final String searchText, final List<String> domainList, final List<Long> wfGroupIds, AdventNetResourceBundle rb) {
        return getCustomDetails(getCustomQuery(boardIds, searchText, domainList, wfGroupIds, ALL_MANAGERS_POLICY_ID, rb), rb);
    }

    private static JSONObject getCustomDetails(final SelectQuery selectQuery, AdventNetResourceBundle rb) {
        final JSONObject details = new JSONObject();
        // A null query means getCustomQuery filtered the entry out; the empty object tells
        // getWFPolicies to leave it out.
        if (selectQuery == null) {
            return details;
        }
        try {
            final DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
            if (!dataObj.isEmpty()) {
                // Takes the one policy row the query matched; the board rows read below all belong
                // to it.
                final Row row = dataObj.getRow(POLICY_BASED_WFT);
                final long policyId = (long) row.get("POLICY_ID");
                final boolean isAllUsers = policyId == ALL_USERS_POLICY_ID;
                String domainName = (String) row.get("DOMAIN_NAME");
                // The stored marker is replaced by the flat names of all configured domains,
                // joined with ", ", before it is displayed.
                if (domainName.equals("All Domains")) {
                    domainName = String.join(", ", DomainUtil.getConfiguredDomainFlatNameList());
                }
                final List<String> boards = new ArrayList<>();
                // Every board row joined to this policy adds its localized name, so the role text
                // lists all of the policy's boards, separated by ", ".
                final Iterator it = dataObj.getRows(ADSM_BOARD_POLICIES);
                while (it.hasNext()) {
                    final long boardId = (long) ((Row)it.next()).get("BOARD_ID");
                    boards.add(WorkFlowUserHandler.getBoardName(boardId, rb));
                }

                details.put("BUSINESS_ROLE", String.join(", ", boards));
                details.put("uniqueId", policyId);
                details.put("chkBoxId", (isAllUsers) ? "AllUsers" : "AllManagers");
                details.put("LoginId", policyId);
                details.put("GROUP_ID", policyId);
                details.put("ClassType", row.get("OBJECT_CLASS"));
                details.put("Account Status", row.get("STATUS"));
                details.put("FULL_NAME", rb.getString((isAllUsers) ? "reports.advanced_filter.all" : "admp.deleg.hdt_deleg.cre_role.action_name.all_mgrs"));
                details.put("DOMAINNAME", domainName);
                details.put("REQUESTER_ROLE_NAME", new ArrayList<>());
            }
        } catch (Exception e) {
            // Returns a fresh empty object instead of the partly filled one, so a failure makes
            // the entry disappear rather than show half its fields.
            e.printStackTrace();
            return new JSONObject();
        }
        return details;
    }

    /**
     * Returns the details of the group for which workflow policy is specified.
     *
     * @param boardIds      List of boardId
     * @param searchTxt     Search text
     * @param sortColumn    Column to be sorted
     * @param isAscending   isAscending or descending
     * @param domainList    List of domain name
     * @return JSONArray    contains the details of Groups
     */
    public static JSONArray getGroupDetailsList(final ArrayList boardIds, final String searchTxt, final String sortColumn, final boolean isAscending, final ArrayList domainList, final ArrayList wfGroupIds, AdventNetResourceBundle rb)
    {
        return WorkflowGroupHandler.getPolicyDetails("ADSMGroupGeneralDetails", WorkflowGroupHandler.getPolicyBasedQuery("ADSMGroupGeneralDetails", boardIds, searchTxt, sortColumn, isAscending, domainList, wfGroupIds), rb);
    }

    /**
     * Returns the details of the Organizational unit for which workflow policy is specified.
     *
     * @param boardIds      List of boardId
     * @param searchTxt     Search text
     * @param sortColumn    Column to be sorted
     * @param isAscending   isAscending or descending
     * @param domainList    List of domain name
     * @return JSONArray    contains the details of Organizational unit
     */
    public static JSONArray getOuDetailsList(final ArrayList boardIds, final String searchTxt, final String sortColumn, final boolean isAscending, final ArrayList domainList, final ArrayList wfGroupIds, AdventNetResourceBundle rb){
        return WorkflowGroupHandler.getPolicyDetails("ADSMOUDetails", WorkflowGroupHandler.getPolicyBasedQuery("ADSMOUDetails", boardIds, searchTxt, sortColumn, isAscending, domainList, wfGroupIds), rb);
    }

    /**
     * Get Workflow Policy details.
     *
     * @param boardIds          List of boardId
     * @param searchTxt         Search text
     * @param sortColumn        Column to be sorted
     * @param isAscending       isAscending or descending
     * @param domainList        List of domain name
     * @param objectTypes       List of objectTypes
     * @return JSONArray        contains the details of the workflow policies
     */
    public static JSONArray getWFPolicies(final ArrayList boardIds, final String searchTxt, final String sortColumn, final boolean isAscending, final ArrayList domainList, final ArrayList objectTypes, final ArrayList wfGroupIds, AdventNetResourceBundle rb) {

        final JSONArray groupAndOUPolicyList = new JSONArray();
        try {
            // An empty type list means every kind is included. The result order is fixed:
            // all-users, all-managers, then groups and OUs, with the sort applied only inside the
            // group and OU parts.
            if (objectTypes.isEmpty() || objectTypes.contains("ALL_USERS")) {
                final JSONObject allUsersDetails = getAllUsersDetails(boardIds, searchTxt, domainList, wfGroupIds, rb);
                if (!allUsersDetails.isEmpty()) {
                    groupAndOUPolicyList.put(allUsersDetails);
                }
            }

            if (objectTypes.isEmpty() || objectTypes.contains("ALL_MANAGERS")) {
                final JSONObject allManagersDetails = getAllManagersDetails(boardIds, searchTxt, domainList, wfGroupIds, rb);
                if (!allManagersDetails.isEmpty()) {
                    groupAndOUPolicyList.put(allManagersDetails);
                }
            }

            // Group and OU entries come from two separate sorted queries, so the list is sorted
            // within each kind, not across kinds.
            if(objectTypes.size() == 0 || objectTypes.contains("Group")) {
                final JSONArray policyDetails = WorkflowGroupHandler.getGroupDetailsList(boardIds, searchTxt, sortColumn, isAscending, domainList, wfGroupIds, rb);
                for (final Object groupObj : policyDetails) {
                    groupAndOUPolicyList.put(groupObj);
                }
            }
            if(objectTypes.size() == 0 || objectTypes.contains("OU")) {
                final JSONArray OUPolicies = WorkflowGroupHandler.getOuDetailsList(boardIds, searchTxt, sortColumn, isAscending, domainList, wfGroupIds, rb);
                for(int index = 0; index < OUPolicies.length(); index++){
                    groupAndOUPolicyList.put(OUPolicies.getJSONObject(index));
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return  groupAndOUPolicyList;
    }

    /**
     * Returns 0 if no policy ID exists or it returns the policy ID if it exists.
     *
     * @param columnName    Column
     * @param columnValue   Column Value
     * @return Long         Policy ID
     */
    public static Long isWFPolicy (final String columnName, final String columnValue) {
        // Zero means no policy; addBulkPolicies tests for 0 to decide whether to create one.
        Long policyId 	= 0L;
        try {
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(POLICY_BASED_WFT));
            selectQuery.addSelectColumn(Column.getColumn(POLICY_BASED_WFT,"POLICY_ID"));
            // The column name is taken straight from the caller, and the value is compared with
            // EQUAL.
            selectQuery.setCriteria(new Criteria(Column.getColumn(POLICY_BASED_WFT, columnName), columnValue, QueryConstants.EQUAL));
            final DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()){
                final Row row = dataObject.getRow(POLICY_BASED_WFT);
                policyId = (Long)row.get("POLICY_ID");
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return policyId;
    }

    /**
     * Return Workflow Policy based on guid and its domain name.
     *
     * @param guid          guid
     * @param domainName    Domain Name
     * @return Long         Policy ID
     */
    public static Long getWFPolicyID(final String guid, final String domainName) {
        // Returns 0 when no policy row matches both the GUID and this domain value;
        // addBulkPolicies passes the domain's flat name here.
        Long policyId 	= 0L;
        try {
            final SelectQuery sq = new SelectQueryImpl(Table.getTable(POLICY_BASED_WFT));
            sq.addSelectColumn(new Column(POLICY_BASED_WFT, "POLICY_ID"));
            Criteria criteria = new Criteria(new Column(POLICY_BASED_WFT, "OBJECT_GUID"), guid, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column(POLICY_BASED_WFT, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
            sq.setCriteria(criteria);
            final DataObject dataObject = CommonUtil.getPersistence().get(sq);
            if (!dataObject.isEmpty()){
                final Row row = dataObject.getRow(POLICY_BASED_WFT);
                policyId = (Long)row.get("POLICY_ID");
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return policyId;
    }

    /**
     * Update ADSM Board policy mapping.
     *
     * @param policyId  Policy ID
     * @param boardIds  JSONArray contains board IDs
     * @return Returns true
     * @throws DataAccessException thrown by DAO
     */
    public static boolean updateBoardMapping(final Long policyId, final JSONArray boardIds) throws DataAccessException {

        // Boards already mapped, in any status, are read first so that the loop below adds only
        // new ones. For example, existing [1, 2] and requested [2, 3] insert only board 3.
        final List<Long> existingBoardIds   = getBoardIds(policyId);
        final String guid                   = getObjectGuid(policyId);
        // isHDTGroup returning -1 means the policy's object is not an HDT group; only then are
        // licensed boards inserted as DEACTIVATED.
        final boolean isEnableHDT           = ADMPGroupDelegationUtil.isHDTGroup(guid, true) != -1;
        final DataObject dataObject         = CommonUtil.getPersistence().constructDataObject();
        for (int index = 0; index < boardIds.length(); index++) {
            final Long boardId = boardIds.getLong(index);
            // Only boards missing from the policy's mapping are inserted; boards the policy already
            // has, in any status, are skipped.
            if (!existingBoardIds.contains(boardId)) {
                final Row row   = new Row(ADSM_BOARD_POLICIES);
                row.set("POLICY_ID", policyId);
                row.set("BOARD_ID", boardId);
                // Licensed boards start deactivated for non-HDT policies other than all-managers.
                // Other new rows leave STATUS unset.
                if (!isEnableHDT && WorkFlowUserHandler.isLicensedBoard(boardId) && !policyId.equals(ALL_MANAGERS_POLICY_ID)) {
                    row.set("STATUS", "DEACTIVATED");
                }
                dataObject.addRow(row);
            }
        }

        // Returns true whenever no exception occurs, even when every requested board was already
        // mapped and nothing was added.
        CommonUtil.getPersistence().add(dataObject);
        return true;
    }

    /**
     * Add Bulk Policies.
     *
     * @param selecedList   JSONObject contains selected objects
     * @param boardIds      JSONArray contains board IDs
     * @param requestObj    JSONObject contains Domain name necessary for adding Group based Policy
     * @param classType     Class Type
     * @return ArrayList contains success status of the added objects
     */
    public static ArrayList<Properties> addBulkPolicies(final JSONObject selecedList, final JSONArray boardIds, final JSONObject requestObj, final boolean isHDT, final String classType, AdventNetResourceBundle rb) {
        final ArrayList<Properties> statusList = new ArrayList<>();
        try {
            final Iterator it = selecedList.keys();
            while(it.hasNext()) {
                final Properties prop = new Properties();
                String objectGuid = it.next().toString();
                String policyName = selecedList.getString(objectGuid);
                // Resolved from the request's domain name for every selected object, and replaced
                // below when isHDT is set.
                Properties domainproperties = DomainUtil.getDomainDetails(requestObj.getString("domainName"), "DOMAIN_NAME");
                if (isHDT) {
                    // For HDT the domain comes from the part of the entry name before its last
                    // backslash, so "CORP\Sales" gives "CORP". A name with no backslash makes
                    // substring throw, which ends the whole loop in the catch below.
                    String domainFlatName = policyName.substring(0, policyName.lastIndexOf("\\"));
                    domainproperties = DomainUtil.getDomainDetails(domainFlatName, "DOMAIN_FLAT_NAME");
                    // Overwrites domainName in the caller's request object; later iterations and
                    // the requester step below read the changed value.
                    requestObj.put("domainName", domainproperties.getProperty("DOMAIN_NAME"));
                }
                // An object that already has a policy in this domain gets a failure entry in the
                // result instead of a second policy.
                Long policyId = WorkflowGroupHandler.getWFPolicyID(objectGuid, domainproperties.getProperty("DOMAIN_FLAT_NAME"));
                if (policyId == 0) {
                    policyId = WorkflowGroupHandler.addWFTPolicy(objectGuid, domainproperties.getProperty("DOMAIN_FLAT_NAME"), classType);
                    WorkflowGroupHandler.updateBoardMapping(policyId, boardIds);
                    // The board array is converted to plain Java values, so this check matches
                    // only when the array holds the string "1".
                    if (boardIds.toList().contains("1")) {
                        WFRequesterPolicy.addWFPolicyRequester(policyId, requestObj);
                    }
                    // Runs after the board mapping exists, so the member update sees the new
                    // policy's boards.
                    WorkFlowUserHandler.getDataHandler().updateAllMembersOfDelegatedGroup(policyId, rb, true);
                    prop.setProperty("Name", policyName);
                    prop.setProperty("domainName", domainproperties.getProperty("DOMAIN_FLAT_NAME"));
                    prop.setProperty("statusMessage", rb.getString("client.admin.CustomAction.successfully_added"));
                    prop.setProperty("UIStatusMessage", rb.getString("client.admin.CustomAction.successfully_added"));
                    prop.put("isSuccess", true);
                    statusList.add(prop);
                } else {
                    prop.setProperty("Name", policyName);
                    prop.setProperty("domainName", domainproperties.getProperty("DOMAIN_FLAT_NAME"));
                    prop.setProperty("statusMessage", rb.getString("admp.workflow.requestor.configurations_technician_exists"));
                    prop.setProperty("UIStatusMessage", rb.getString("admp.workflow.requestor.configurations_technician_exists"));
                    prop.put("isSuccess", false);
                    statusList.add(prop);
                }
            }
        }catch (Exception ex) {
            // An exception stops processing; the returned list holds status entries only for
            // objects handled before the failure.
            ex.printStackTrace();
        }
        return statusList;
    }

    /**
     * Add WFT Policy.
     *
     * @param guid      guid
     * @param domainName   Domain Name
     * @param objectClass   Object Class
     * @return Policy ID
     */
    public static Long addWFTPolicy( final String guid, final String domainName, final String objectClass) {

        Long policyId = null;
        try {
            final DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            // Only groups get a description from the group data; OUs and groups without one store
            // "-".
            String desc = null;
            if(objectClass.equalsIgnoreCase("Group")){
                desc = GroupHandler.getDescription("OBJECT_GUID", guid);
            }
            if(desc == null){
                desc = "-";
            }
            final Row row = new Row(WorkflowGroupHandler.POLICY_BASED_WFT);
            row.set("OBJECT_GUID", guid);
            row.set("OBJECT_CLASS", objectClass);
            row.set("DOMAIN_NAME", domainName);
            row.set("DESCRIPTION", desc);
            // Stores whatever isHDTGroup returns for this GUID, and -1 for a non-HDT object.
            row.set("HDT_GROUP_ID", ADMPGroupDelegationUtil.isHDTGroup(guid,false));

            dataObject.addRow(row);
            // The generated id is taken from the row as a holder before the add; the holder's
            // value is read only after add has stored the row.
            UniqueValueHolder uniqHolder = (UniqueValueHolder) row.get("POLICY_ID");
            CommonUtil.getPersistence().add(dataObject);

            // Stays null if anything above fails.
            policyId = (Long) uniqHolder.getValue();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return policyId;
    }

    /**
     * Get list of requester policy.
     *
     * @param policyIds List of Policy IDs
     * @return ArrayList of PolicyId
     */
    public static ArrayList getRequesterPoliciesOnly(ArrayList policyIds)
    {
        ArrayList reqPolicyIds      = new ArrayList();
        DataSet dataSet             = null;
        Connection connection       = null;
        try {
            final SelectQuery selectQuery    = new SelectQueryImpl(Table.getTable(ADSM_BOARD_POLICIES));
            // Board 1 is the only board checked, so only policies mapped to that board are
            // returned.
            Criteria cri            = new Criteria(Column.getColumn(ADSM_BOARD_POLICIES,"BOARD_ID"),1,QueryConstants.EQUAL);
            selectQuery.addJoin(new Join(Table.getTable(ADSM_BOARD_POLICIES), Table.getTable(POLICY_BASED_WFT),
            		new String[] {"POLICY_ID"},new String[] {"POLICY_ID"}, Join.INNER_JOIN));
            
            // An empty input list adds no id filter, so every policy on board 1 is returned.
            if(policyIds.size()>0){
               cri   = cri.and(new Criteria(Column.getColumn(ADSM_BOARD_POLICIES,"POLICY_ID"),policyIds.toArray(),QueryConstants.IN));
            }

            selectQuery.setCriteria(cri);

            selectQuery.addSelectColumn(Column.getColumn(ADSM_BOARD_POLICIES,"POLICY_ID"));
            selectQuery.addSelectColumn(Column.getColumn(ADSM_BOARD_POLICIES,"BOARD_ID"));
            selectQuery.addSelectColumn(Column.getColumn(POLICY_BASED_WFT,"OBJECT_CLASS"));

            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery,connection);

            while (dataSet.next()){

                final String classType = dataSet.getValue("OBJECT_CLASS").toString();
                final Hashtable hash = new Hashtable();

                hash.put("policyID", (Long) dataSet.getValue("POLICY_ID"));
                hash.put("key", classType);

                // Every class other than "Group" (case ignored) is sent to the OU details table.
                if(classType.equalsIgnoreCase("Group")){
                    hash.put("tableName", "ADSMGroupGeneralDetails");
                }
                else{
                    hash.put("tableName", "ADSMOUDetails");
                }

                reqPolicyIds.add(hash);
            }
        } catch (final Exception ex){
        	ex.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return reqPolicyIds;
    }

    /**
     * Make the WFT policy enable.
     *
     * @param policyId  Policy Id
     * @return boolean flag
     */
    public static boolean enableWFPolicy(final Long policyId){
        boolean isSuccess = false;
        try{
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(WorkflowGroupHandler.POLICY_BASED_WFT));
            selectQuery.setCriteria(new Criteria(new Column(POLICY_BASED_WFT, "POLICY_ID"), policyId, QueryConstants.EQUAL));
            selectQuery.addSelectColumn(new Column(WorkflowGroupHandler.POLICY_BASED_WFT, "POLICY_ID"));

            final DataObject dataObject            = CommonUtil.getPersistence().get(selectQuery);

            // Returns false when the policy id has no row, and leaves board rows unchanged in that
            // case.
            if (dataObject.isEmpty()) {
                return false;
            }

            final Row row                          = dataObject.getRow(WorkflowGroupHandler.POLICY_BASED_WFT);
            row.set("STATUS", "ACTIVE");
            dataObject.updateRow(row);

            CommonUtil.getPersistence().update(dataObject);
            // The policy row is updated first; the result then depends only on the board update,
            // and an empty board list means all of the policy's boards are affected.
            isSuccess = WorkflowGroupHandler.changeBoardStatus(policyId, "ACTIVE", new ArrayList<Long>());

        }catch (Exception e){
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Make the WFT policy disable.
     *
     * @param policyId  Policy Id
     * @return boolean flag
     */
    public static boolean disableWFPolicy(final Long policyId){
        boolean isSuccess = false;
        try{
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(WorkflowGroupHandler.POLICY_BASED_WFT));
            selectQuery.setCriteria(new Criteria(new Column(POLICY_BASED_WFT, "POLICY_ID"), policyId, QueryConstants.EQUAL));
            selectQuery.addSelectColumn(new Column(WorkflowGroupHandler.POLICY_BASED_WFT, "POLICY_ID"));

            final DataObject dataObject            = CommonUtil.getPersistence().get(selectQuery);

            if (dataObject.isEmpty()) {
                return false;
            }

            final Row row                          = dataObject.getRow(WorkflowGroupHandler.POLICY_BASED_WFT);
            row.set("STATUS", "DEACTIVATED");
            dataObject.updateRow(row);

            CommonUtil.getPersistence().update(dataObject);
            // An empty board list deactivates every board of the policy, with no licensed-board
            // exception.
            isSuccess = WorkflowGroupHandler.changeBoardStatus(policyId, "DEACTIVATED", new ArrayList<Long>());
        }catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Change te board status.
     *
     * @param policyId      Policy Id
     * @param changeStatus  Changed Status
     * @return boolean flag
     */
    public static boolean changeBoardStatus(final Long policyId, final String changeStatus, final ArrayList<Long> boardIds){
        boolean isSuccess = false;
        try{
            final SelectQuery query = new SelectQueryImpl(Table.getTable(ADSM_BOARD_POLICIES));
            Criteria criteria = new Criteria(new Column(ADSM_BOARD_POLICIES, "POLICY_ID"), policyId, QueryConstants.EQUAL);
            // Given board ids limit the change to those boards, with no licensed-board check.
            if(boardIds.size()>0){
                criteria = criteria.and(new Criteria(Column.getColumn(ADSM_BOARD_POLICIES, "BOARD_ID"), boardIds.toArray(), QueryConstants.IN));
            } else if (changeStatus.equalsIgnoreCase("ACTIVE")) {
                final String guid = getObjectGuid(policyId);
                final boolean isEnableHDT = ADMPGroupDelegationUtil.isHDTGroup(guid, true) != -1;
                if (!isEnableHDT && !policyId.equals(ALL_MANAGERS_POLICY_ID)) {
                    criteria = criteria.and(new Criteria(Column.getColumn(ADSM_BOARD_POLICIES, "BOARD_ID"), WorkFlowUserHandler.getLicensedBoard().toArray(), QueryConstants.NOT_IN));
                }
            }
            query.setCriteria(criteria);
            query.addSelectColumn(new Column(ADSM_BOARD_POLICIES, "*"));

            final DataObject dataObject = CommonUtil.getPersistence().get(query);

            final Iterator it = dataObject.getRows(ADSM_BOARD_POLICIES);
            while(it.hasNext()){
                final Row row = (Row) it.next();
                row.set("STATUS", changeStatus);
                dataObject.updateRow(row);
            }

            CommonUtil.getPersistence().update(dataObject);
            // True as soon as the update call succeeds, even if no board row matched.
            isSuccess = true;

        }catch(Exception e){
            e.printStackTrace();
        }

        return isSuccess;
    }

    /**
     * Remove the mapping from ADSMBoardPolicies table.
     *
     * @param policyId  Policy Id
     * @return boolean flag
     */
    public static boolean removeWFBoardPolicies(final Long policyId){

        boolean isSuccess = false;

        try{
            // Deletes every board row of the policy, whatever its board or status.
            Criteria criteria = new Criteria(Column.getColumn(ADSM_BOARD_POLICIES, "POLICY_ID"), policyId, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(criteria);
            isSuccess = true;
        }catch(Exception e){
            e.printStackTrace();
        }

        return isSuccess;

    }

    /**
     * Delete WFT Policies.
     *
     * @param policyIds Array list of Policy Ids
     * @return boolean flag
     */
    public static boolean deleteWFPolicies(final ArrayList<Long> policyIds, AdventNetResourceBundle rb) {
        try {
            // Changes the caller's list in place: the built-in ids -2 and -3 are removed, so they
            // are never deleted.
            policyIds.removeAll(BUILT_IN_POLICIES);
            // Mapped logins are collected before the mapping rows are deleted below; after that
            // deletion getGroupMappedUsers would find nothing to refresh.
            final ArrayList<Long> memberLoginIds = new ArrayList<>();
            for (final long policyId: policyIds) {
                memberLoginIds.addAll(getGroupMappedUsers(policyId));
            }
            Criteria criteria = new Criteria(new Column(POLICY_BASED_WFT, "POLICY_ID"), policyIds.toArray(), QueryConstants.IN);
            CommonUtil.getPersistence().delete(criteria);
            criteria = new Criteria(new Column(LOGINID_VS_POLICYID_MAPPING, "POLICY_ID"), policyIds.toArray(), QueryConstants.IN);
            CommonUtil.getPersistence().delete(criteria);
            // Each refresh only queues a background job, so this method returns before the logins
            // are rebuilt. A login mapped to several deleted policies appears once per policy and
            // is queued that many times.
            for(long loginId : memberLoginIds) {
                getHandler().updateGroupBasedWFT(loginId, rb);
            }
        }
        catch(final Exception ex)
        {
            // Unlike most methods here, failures are rethrown, wrapped in a RuntimeException.
            throw new RuntimeException(ex);
        }
        return true;
    }

    /**
     * Update WFT by Delegated Groups.
     *
     * @param loginId       Login Id
     * @param groupIdList   Group Id List
     * @param boardIds      Board id List
     */
    public static void updateWFTByDelegatedGroups(final Long loginId, ArrayList groupIdList, AdventNetResourceBundle rb,
             final JSONArray boardIds, Boolean isNewUser) throws Exception {

        // With groups present, a new login gets a technician record and board members; an existing
        // one has its boards updated and is re-enabled, and it is disabled again if its workflow
        // is not active.
        if (groupIdList!= null && groupIdList.size() > 0) {
            if (isNewUser) {
                WorkFlowUserHandler.addWFUserTechnician(loginId);
                WorkFlowUserHandler.addBoardMembersForPolicy(loginId, boardIds);
            } else {
                WorkFlowUserHandler.updateBoardMembersForPolicy(loginId, boardIds);
                WorkFlowUserHandler.enableForcedOutUser(loginId);
                if (!WorkFlowUserHandler.isWftActive(loginId)){
                    WorkFlowUserHandler.disableWfTechnician(loginId);
                }
            }
        } else if (groupIdList.size() == 0) {
            WorkFlowUserHandler.removeBoardMembers(loginId);
            WorkflowGroupHandler.removeLoginVsPolicyMapping(loginId);
            WorkFlowUserHandler.forceOutWfTechnician(loginId);
            // Once the login's boards and mapping are removed and it is forced out, its current
            // sessions are looked up and signed out.
            final ArrayList<Long> sessionKeys = HelpdeskUtil.getCurrentActiveSessions(new ArrayList<>(Collections.singleton(loginId)));
            HelpdeskUtil.signOutTechnicians(null, sessionKeys.toArray(new Long[0]), false, false);
        }
        // Runs in both branches, after the membership changes above.
        WorkFlowUserHandler.updateAuthorizedRoles(loginId);
    }

    /**
     * Get list of LoginIds mapped to corresponding policy IDs.
     * @param policyId Policy ID
     * @return List of Login IDs
     * @throws Exception when the mapping cannot be read
     */
    public static ArrayList<Long> getGroupMappedUsers(final Long policyId)throws Exception
    {
        // There is no catch here: query failures go to the caller, and deleteWFPolicies and
        // updatePolicyBasedTechnicians rely on that.
        ArrayList<Long> list = new ArrayList<>();

            final SelectQuery sq = new SelectQueryImpl(Table.getTable(LOGINID_VS_POLICYID_MAPPING));
            sq.addSelectColumn(new Column(LOGINID_VS_POLICYID_MAPPING, "POLICY_ID"));
            sq.addSelectColumn(new Column(LOGINID_VS_POLICYID_MAPPING, "LOGIN_ID"));
            sq.setCriteria(new Criteria(Column.getColumn(LOGINID_VS_POLICYID_MAPPING, "POLICY_ID"), policyId, QueryConstants.EQUAL));
            final DataObject dataObject = CommonUtil.getPersistence().get(sq);

            final Iterator it = dataObject.getRows(LOGINID_VS_POLICYID_MAPPING);
            while (it.hasNext())
            {
                final Row row = (Row) it.next();
                list.add(((long) row.get("LOGIN_ID")));
            }
        return list;
    }

    /**
     * Update the login ID list mapped to corresponding policies
     * @param policyIds List IDs
     * @param rb        Resource Bundle
     */
    public void updatePolicyBasedTechnicians(final ArrayList<Long> policyIds, final AdventNetResourceBundle rb) throws Exception{
        // Queues one background refresh for each mapped login of each policy; a login under two
        // policies is queued twice.
        for(Long policyId : policyIds) {
            ArrayList<Long> membersLoginId = getGroupMappedUsers(policyId);
            for(Long memberloginId : membersLoginId){
                updateGroupBasedWFT(memberloginId , rb);
            }
        }
    }


    /**
     * Update the group vs mapping along with WFT.
     *
     * @param loginID login id
     * @param rb      resource bundle object
     */
    public void updateGroupBasedWFT(final Long loginID, AdventNetResourceBundle rb)
    {
        // Only wraps the login in a job; the group data is rebuilt later on a pool thread.
        try
        {
            final Action action = new Action(loginID, rb);
            // A rejection from a full pool is caught and printed below, so that login's refresh is
            // skipped without telling the caller.
            THREAD_POOL_EXECUTOR.execute(action);
        }
        catch(final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Although it extends Thread, the pool calls only its run method on a pool thread; it is never
     * started as a thread of its own.
     */
    protected class Action extends Thread{
        Long loginID;
        AdventNetResourceBundle rb;

        public Action(final Long loginID, final AdventNetResourceBundle rb){
            this.loginID = loginID;
            this.rb      = rb;
        }

        @Override
        public void run(){
            try{
                // The setters run before updateGroupAndResultData so that the rebuild is done as a
                // non-login workflow technician update.
                final ADMPGroupAuthenticator admpGroupAuthenticator = new ADMPGroupAuthenticator(loginID, rb);
                admpGroupAuthenticator.setIsLogin(false);
                admpGroupAuthenticator.setWorkflowTechnicianUpdate();
                admpGroupAuthenticator.updateGroupAndResultData();

            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Remove login Vs policy Id mapping.
     *
     * @param loginId   login Id
     */
    public static void removeLoginVsPolicyMapping(final long loginId){
        try {
            // Removes every mapping row of the login, including the direct-user row, so
            // isExcludeGroupData returns false afterwards.
            Criteria criteria = new Criteria(new Column(LOGINID_VS_POLICYID_MAPPING, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(criteria);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Get the Enabled Board's IDs
     * @param policyId  Policy ID
     * @return List of Board IDs
     */
    public static List<Long> getEnabledBoardIds(final Long policyId) {
        // Active boards only; getBoardIds(Long) returns boards in any status.
        return getBoardIds(policyId, true);
    }

    /**
     * Get the Board's IDs
     * @param policyId  Policy ID
     * @return List of Board IDs
     */
    public static List<Long> getBoardIds(final Long policyId) {
        return getBoardIds(policyId, false);
    }

    /**
     * Derive Board's IDs
     * @param policyId  Policy ID
     * @param activeStatusFlag flag to get enabled board IDs
     * @return List of Board IDs
     */
    private static List<Long> getBoardIds(final Long policyId, final boolean activeStatusFlag) {
        final List<Long> boardIds = new ArrayList();
        try {
            final SelectQuery sq = new SelectQueryImpl(Table.getTable(ADSM_BOARD_POLICIES));
            sq.addSelectColumn(new Column(ADSM_BOARD_POLICIES, "BOARD_ID"));
            sq.addSelectColumn(new Column(ADSM_BOARD_POLICIES, "POLICY_ID"));
            Criteria criteria = new Criteria(new Column(ADSM_BOARD_POLICIES, "POLICY_ID"), policyId, QueryConstants.EQUAL);
            // Only rows whose status is exactly "ACTIVE" pass, so rows with STATUS left unset are
            // excluded.
            if (activeStatusFlag) {
                criteria = criteria.and(new Criteria(new Column(ADSM_BOARD_POLICIES, "STATUS"), "ACTIVE", QueryConstants.EQUAL));
            }
            sq.setCriteria(criteria);
            final DataObject dataObject = CommonUtil.getPersistence().get(sq);
            // Returns an empty list both when there are no rows and when the query fails.
            if (!dataObject.isEmpty()) {
                final Iterator it = dataObject.getRows(ADSM_BOARD_POLICIES);
                while (it.hasNext()) {
                    final Row row = (Row) it.next();
                    boardIds.add((long) row.get("BOARD_ID"));
                }
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return boardIds;
    }

    /**
     * Derives unique Board's id for the provided list of policyIds.
     *
     * @param policyIds list of policyID
     * @return unique list of BoardIds
     */
    public static JSONArray getBoardIds(final List<Long> policyIds)
    {
        // The set removes boards shared by several policies. The order of the returned array
        // follows HashSet iteration, which has no fixed order.
        final Set<Long> boardIds = new HashSet<>();
        try
        {
            final SelectQuery sq = new SelectQueryImpl(Table.getTable(ADSM_BOARD_POLICIES));
            sq.addSelectColumn(new Column(ADSM_BOARD_POLICIES, "BOARD_ID"));
            sq.addSelectColumn(new Column(ADSM_BOARD_POLICIES, "POLICY_ID"));
            final Criteria criteria = new Criteria(new Column(ADSM_BOARD_POLICIES, "POLICY_ID"), policyIds.toArray(), QueryConstants.IN);
            sq.setCriteria(criteria);

            final DataObject dataObject = CommonUtil.getPersistence().get(sq);
            if (!dataObject.isEmpty())
            {
                final Iterator it = dataObject.getRows(ADSM_BOARD_POLICIES);
                while (it.hasNext())
                {
                    final Row row = (Row)it.next();
                    final Long boardId = (long)row.get("BOARD_ID");
                    boardIds.add(boardId);
                }
            }
        }
        catch (final Exception ex)
        {
            ex.printStackTrace();
        }
        return new JSONArray(boardIds);
    }

    /**
     * Derive Object GUID of specified policyId
     * @param policyId Policy ID
     * @return Object GUID of Specified group
     */
    public static String getObjectGuid(Long policyId) {
        // An empty string means no policy row was found or the lookup failed; updateBoardMapping
        // and changeBoardStatus pass this value straight to isHDTGroup.
        String guid = "";
        try{
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(POLICY_BASED_WFT));
            selectQuery.addSelectColumn(Column.getColumn(POLICY_BASED_WFT,"POLICY_ID"));
            selectQuery.addSelectColumn(Column.getColumn(POLICY_BASED_WFT,"OBJECT_GUID"));
            selectQuery.setCriteria(new Criteria(Column.getColumn(POLICY_BASED_WFT, "POLICY_ID"), policyId, QueryConstants.EQUAL));
            final DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                final Row row = dataObject.getRow(POLICY_BASED_WFT);
                guid = row.get("OBJECT_GUID").toString();
            }

        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return guid;
    }

    /**
     * Check all Rows from Mapping Table.
     * If any of the row matches, the requested Login Id exclude group data.
     *
     * @param loginID Login ID
     * @return flag true or false whether group data to be excluded
     */
    public static boolean isExcludeGroupData(final Long loginID) {
        try {
            // True only when the login has the direct-user row (-1) that
            // addDirectUsersForWftPolicyMapping writes; any error gives false.
            final Criteria loginIDCriteria = new Criteria(Column.getColumn(LOGINID_VS_POLICYID_MAPPING,"LOGIN_ID"), loginID, QueryConstants.EQUAL);
            final Criteria policyIDCriteria = new Criteria(Column.getColumn(LOGINID_VS_POLICYID_MAPPING, "POLICY_ID"), DIRECT_USER_POLICY_ID, QueryConstants.EQUAL);
            return DBUtil.hasRow(LOGINID_VS_POLICYID_MAPPING, loginIDCriteria.and(policyIDCriteria));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Column name conversion if the table contains different column name and can be sorted with select query.
     * @param columnName    Column Name
     * @param tableName     Table Name
     * @return String       Converted column names
     */
    public static String columnNameConversion (final String columnName, final String tableName) {
        // Both the group and OU tables need name columns renamed before sorting; a null column
        // name makes the switch throw.
        switch (columnName) {
        case "FULL_NAME":
        case "NAME":
            if (tableName.equalsIgnoreCase("ADSMGroupGeneralDetails")) {
                return "GROUP_NAME";
            }
            return "NAME";
        case "DOMAINNAME":
            return "DOMAIN_NAME";
        // For OUs the e-mail column sorts by NAME. For groups this case reaches the end of the
        // switch and "EMAIL_ADDRESS" is returned unchanged.
        case "EMAIL_ADDRESS":
            if(tableName.equalsIgnoreCase("ADSMOUDetails")){
                return "NAME";
            }
        }
        return columnName;
    }

    /**
     * Returns the name of the group/ou for which a WFT policy is specified from workflow policy table.
     * @param policyId Policy Id
     * @return String Name of the Group or OU
     */
    public static String getPolicyName(final Long policyId) {
        String name = "";
        try {
            Criteria criteria = new Criteria(Column.getColumn(POLICY_BASED_WFT, "POLICY_ID"), policyId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(WorkflowGroupHandler.POLICY_BASED_WFT, criteria);
            if (dataObject.isEmpty()) {
                return name;
            }
            Row row = dataObject.getRow(POLICY_BASED_WFT);
            final String objClass = row.get("OBJECT_CLASS").toString();
            String tableName = "ADSMGroupGeneralDetails";
            String columname = "GROUP_NAME";
            // The two built-in classes return resource keys, not localized text, and skip the
            // details lookup below.
            if(objClass.equals("ALL_USERS")) {
                return "reports.advanced_filter.all";
            } else if(objClass.equals("ALL_MANAGERS")) {
                return "admp.deleg.hdt_deleg.cre_role.action_name.all_mgrs";
            } else if (objClass.equalsIgnoreCase("OU")) {
                tableName = "ADSMOUDetails";
                columname = "NAME";
            }
            // The policy row stores the domain's flat name, while the details tables are matched
            // on the full domain name, so the flat name is converted first.
            final Properties domainProps = DomainUtil.getDomainDetails(row.get("DOMAIN_NAME").toString(), "DOMAIN_FLAT_NAME");
            criteria = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), row.get("OBJECT_GUID"), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainProps.getProperty("DOMAIN_NAME"), QueryConstants.EQUAL));
            dataObject = CommonUtil.getPersistence().get(tableName, criteria);

            if (dataObject.isEmpty()) {
                return name;
            }
            row = dataObject.getRow(tableName);
            name = row.get(columname).toString();

        }
        catch(Exception e){
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Return the group's full name including domain name instead of policy name
     * @param policyId Policy Id
     * @return domain flat name and object name, or null if not found
     */
    public static String getFullPolicyName(final Long policyId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(POLICY_BASED_WFT, "POLICY_ID"), policyId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get(POLICY_BASED_WFT, criteria);
            if (dataObj.isEmpty()) {
                return null;
            }
            Row row = dataObj.getRow(POLICY_BASED_WFT);
            final String objClass = (String)row.get("OBJECT_CLASS");
            final String domainFlatName = (String)row.get("DOMAIN_NAME");
            // Any class other than "Group" is looked up in the OU table.
            final boolean isGroup = objClass.equalsIgnoreCase("Group");
            final String tableName = (isGroup) ? "ADSMGroupGeneralDetails" : "ADSMOUDetails";
            final String columName = (isGroup)?"GROUP_NAME" : "NAME";
            final String domainName = DomainUtil.getDomainDetails(domainFlatName, "DOMAIN_FLAT_NAME").getProperty("DOMAIN_NAME");
            criteria = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), row.get("OBJECT_GUID"), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
            dataObj = CommonUtil.getPersistence().get(tableName, criteria);
            if (dataObj.isEmpty()) {
                return null;
            }
            String policyName = (String) dataObj.getFirstValue(tableName, columName);
            // Joins the stored flat name and the object name with one backslash; for example,
            // "CORP" and "Sales" give "CORP\Sales".
            return domainFlatName + "\\" + policyName;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Update HDT Group ID to corresponding wf policy.
     * @param wfPolicyId Workflow Policy ID
     * @param hdtGroupId HDT Group ID of corresponding group/OU
     */
    public static void updateHDTGroupIdForWFGroup(Long wfPolicyId, Long hdtGroupId) {
        try {
            // Updates the column directly by policy id, without loading the row first.
            UpdateQuery query = new UpdateQueryImpl(POLICY_BASED_WFT);
            query.setUpdateColumn("HDT_GROUP_ID", hdtGroupId);
            query.setCriteria(new Criteria(Column.getColumn(POLICY_BASED_WFT, "POLICY_ID"), wfPolicyId, QueryConstants.EQUAL));
            CommonUtil.getPersistence().update(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isPolicyEnabled(final long policyId) {
        try {
            // True only when a policy row with this id exists and its status is exactly "ACTIVE";
            // a missing row or an error gives false.
            return DBUtil.hasRow(POLICY_BASED_WFT, new Criteria(Column.getColumn(POLICY_BASED_WFT, "POLICY_ID"), policyId, QueryConstants.EQUAL).and(Column.getColumn(POLICY_BASED_WFT, "STATUS"), "ACTIVE", QueryConstants.EQUAL));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
