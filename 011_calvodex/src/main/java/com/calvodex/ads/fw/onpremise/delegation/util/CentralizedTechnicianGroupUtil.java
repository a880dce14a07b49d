package com.calvodex.ads.fw.onpremise.delegation.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedDelegationUtil;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianHandler;
import com.calvodex.ads.fw.onpremise.delegation.GroupTechnicianProperties;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianGroupDelegationInterface;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianProperties;
import com.calvodex.ads.fw.onpremise.delegation.group.TechnicianGroup;
import com.calvodex.ads.fw.onpremise.delegation.group.TechnicianGroupInterface;
import com.calvodex.ads.fw.util.ADSCache;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class CentralizedTechnicianGroupUtil {

    private static Logger logger = Logger.getLogger(CentralizedTechnicianGroupUtil.class.getName());
    /**
     * Delegation implementation resolved from ObjectFactory under the key
     * TECHNICIAN_GROUP_DELEGATION_IMPL. It stays null until the first call to
     * getTechnicianGroupDelegationImpl and is then reused by every query builder and by
     * addOrUpdateTechnicianGroup.
     */
    private static TechnicianGroupDelegationInterface technicianGroupDelegationInterface = null;

    /**
     * Monitor held by each asynchronous failure-status task for its whole run. Two tasks therefore
     * never read, merge and write the same user's FWTechnicianFailureStatus row at the same time,
     * which would otherwise let one merge overwrite the other.
     */
    private static final Object TECHNICIAN_FAILURE_UPDATE_LOCK = new Object();
    /**
     * Rows of every group whose IS_DEFAULT is true, loaded the first time getDefaultGroupID runs.
     * It is not refreshed when groups change; resetDefaultGroupDO sets it back to null so that the
     * next lookup reloads it.
     */
    private static DataObject defaultGroupDo = null;

    /**
     * Maps a user id to whether that user is mapped to at least one group whose IS_DEFAULT is
     * false. isGroupTechnician fills it lazily. removeGroupTechnicianEntries drops a single entry
     * and resetGroupTechnicianCache clears all entries, so cached answers never outlive a mapping
     * change made through those paths.
     */
    private static final ADSCache<Long, Boolean> TECHNICIAN_CACHE = new ADSCache<>();

    /**
     * The first call looks the implementation up and stores it, and later calls return the stored
     * instance. Any exception from the lookup reaches the caller, and the field then stays null,
     * so the lookup is attempted again on the next call.
     */
    public static TechnicianGroupDelegationInterface getTechnicianGroupDelegationImpl() throws Exception {
        if (technicianGroupDelegationInterface == null) {
            technicianGroupDelegationInterface = (TechnicianGroupDelegationInterface) ObjectFactory.getInstance().getImpl("TECHNICIAN_GROUP_DELEGATION_IMPL");
        }
        return technicianGroupDelegationInterface;
    }

    /**
     * Builds the widest group query. Every join is a LEFT_JOIN, so a group with no users,
     * products, delegations or roles still yields its FwTechnicianGroupDetails row. Per-product
     * data hangs off TECHNICIANGROUP_ID from FwTechnicianGroupVsProducts, while users and ADS
     * roles hang off GROUP_ID. No columns, criteria or sort are set here; the
     * getTechnicianGroupCompleteDo overloads add them after the delegation implementation and the
     * group-type handlers have added their own joins.
     */
    private static SelectQuery getTechnicianGroupCompleteSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
        selectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsUser", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsProducts", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupVsDelegation", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupVsComponentRoles", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupVsTechnician", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsComponentRoles", "ADSComponentRoles", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ADSComponentRoles", "ADSComponentRolesVsProducts", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsDelegation", "ADSTechnicianDelegations", new String[]{"DELEGATION_ID"}, new String[]{"DELEGATION_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsDelegation", "FwTechnicianGroupDelegationVsRole", new String[]{"TECHNICIANGROUP_VS_DELEGATION"},new String[]{"TECHNICIANGROUP_VS_DELEGATION"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ADSTechnicianDelegations", "ADSDelegationTypes", new String[]{"DELEGATION_TYPE_ID"}, new String[]{"DELEGATION_TYPE_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ADSTechnicianDelegations", "ADSTechnicianDelegationVsProducts", new String[]{"DELEGATION_ID"}, new String[]{"DELEGATION_ID"}, Join.LEFT_JOIN));

        // The user branch reaches ADSTechnicianVsProducts through AaaUser. This lets callers split
        // the result per user with getDataObject and read which products that user already has.
        selectQuery.addJoin(new Join("FwTechnicianGroupVsUser", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("AaaUser", "ADSTechnicianVsProducts", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsADSRoles", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsADSRoles", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
        return selectQuery;
    }

    /* technician groups with their users, products and logins for the given criteria */
    private static DataObject getTechnicianGroupMappingDo(Criteria criteria) throws DataAccessException {
        // Used by getTechnicianDetails and getTechnicianID. Unlike the complete query, it joins
        // AaaLogin so that login NAME and DOMAINNAME can be read for each member, and it leaves
        // out delegations and ADS roles.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
        selectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsUser", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsProducts", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupVsTechnician", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupVsComponentRoles", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsUser", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.LEFT_JOIN));
        // A null table with "*" selects every column of every joined table, so all joined rows
        // come back in the returned DataObject.
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.setCriteria(criteria);
        return CommonUtil.getPersistence().get(selectQuery);
    }

    /**
     * Group-side query for the group view. Columns are selected one by one and many get aliases,
     * because several tables share column names such as GROUP_ID, PRODUCT_ID, ROLE_ID and
     * TECHNICIANGROUP_ID. Without the aliases, a table model that reads by column name could not
     * tell them apart. The query joins product delegation settings through ADSProducts but leaves
     * out users, which the matching user-details query supplies.
     */
    public static SelectQuery getGroupViewTechnicianTableModelGroupDetailsSelectQuery() {
        SelectQuery groupSelectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsProducts", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupVsTechnician", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsADSRoles", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsADSRoles", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupVsDelegation", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupVsComponentRoles", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsComponentRoles", "ADSComponentRoles", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("ADSComponentRoles", "ADSComponentRolesVsProducts", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsDelegation", "ADSTechnicianDelegations", new String[]{"DELEGATION_ID"}, new String[]{"DELEGATION_ID"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsDelegation", "FwTechnicianGroupDelegationVsRole", new String[]{"TECHNICIANGROUP_VS_DELEGATION"},new String[]{"TECHNICIANGROUP_VS_DELEGATION"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("ADSTechnicianDelegations", "ADSDelegationTypes", new String[]{"DELEGATION_TYPE_ID"}, new String[]{"DELEGATION_TYPE_ID"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("ADSProducts", "ADSProductDelegationDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.LEFT_JOIN));

        // Each alias is the name under which that column appears in the result, so code that
        // consumes this query must use these aliases rather than the raw column names.
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID", "TECHNICIAN_GROUP_DETAILS_ID"));
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "GROUP_NAME", "FWTECHNICIAN_GROUP_NAME"));
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "GROUP_GUID"));
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "GROUP_STATUS"));
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "DOMAIN_ID", "FWTECHNICIAN_DOMAIN_ID"));
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "PRIORITY_ID", "GROUP_PRIORITY_ID"));
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "IS_DEFAULT", "GROUP_IS_DEFAULT"));

        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsComponentRoles", "TECHNICIANGROUP_ID", "TECHNICIAN_GROUP_COMPONENT_ROLE_ID"));
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsComponentRoles", "COMPONENT_ROLE_ID", "GROUP_COMPONENT_ROLE_ID"));
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsComponentRoles", "TECHNICIANGROUP_VS_ROLE"));

        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsProducts", "GROUP_ID", "TECHNICIAN_GROUP_PRODUCT_GROUP_ID"));
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsProducts", "TECHNICIANGROUP_ID", "TECHNICIAN_GROUP_PRODUCT_TECHNICIAN_ID"));
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsProducts", "PRODUCT_ID", "GROUP_PRODUCT_ID"));
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsProducts", "STATUS"));
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsProducts", "SYNC_STATUS"));

        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsDelegation", "TECHNICIANGROUP_VS_DELEGATION"));
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsDelegation", "TECHNICIANGROUP_ID"));
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsDelegation", "DELEGATION_ID", "GROUP_DELEGATION_ID"));

        groupSelectQuery.addSelectColumn(Column.getColumn("ADSComponentRoles", "COMPONENT_ROLE_ID"));
        groupSelectQuery.addSelectColumn(Column.getColumn("ADSComponentRoles", "COMPONENT_ROLE_NAME"));
        groupSelectQuery.addSelectColumn(Column.getColumn("ADSComponentRolesVsProducts", "COMPONENT_ROLE_ID", "COMPONENT_ROLE_ID_VS_PRODUCTS"));
        groupSelectQuery.addSelectColumn(Column.getColumn("ADSComponentRolesVsProducts", "PRODUCT_ID", "COMPONENT_PRODUCT_ID"));

        groupSelectQuery.addSelectColumn(Column.getColumn("ADSTechnicianDelegations", "DELEGATION_ID"));
        groupSelectQuery.addSelectColumn(Column.getColumn("ADSTechnicianDelegations", "DELEGATION_TYPE_ID", "TECHNICIAN_DELEGATION_TYPE_ID"));
        groupSelectQuery.addSelectColumn(Column.getColumn("ADSTechnicianDelegations", "DELEGATION_ENTRY"));

        groupSelectQuery.addSelectColumn(Column.getColumn("ADSDelegationTypes", "DELEGATION_TYPE_ID"));
        groupSelectQuery.addSelectColumn(Column.getColumn("ADSDelegationTypes", "DELEGATION_TYPE"));

        // All ADSProducts columns are taken without aliases, so that table's own column names come
        // through unchanged.
        groupSelectQuery.addSelectColumn(Column.getColumn("ADSProducts", "*"));

        groupSelectQuery.addSelectColumn(Column.getColumn("ADSProductDelegationDetails", "PRODUCT_ID", "PRODUCT_DELEGATION_PRODUCT_ID"));
        groupSelectQuery.addSelectColumn(Column.getColumn("ADSProductDelegationDetails", "IS_AD_AUTHENTICATION_AVAILABLE"));
        groupSelectQuery.addSelectColumn(Column.getColumn("ADSProductDelegationDetails", "IS_PRODUCT_AUTHENTICATION_AVAILABLE"));
        groupSelectQuery.addSelectColumn(Column.getColumn("ADSProductDelegationDetails", "IS_MULTI_ROLE_SELECTION"));
        groupSelectQuery.addSelectColumn(Column.getColumn("ADSProductDelegationDetails", "ADMIN_ROLE_FOR_ALL_DELEGATION"));
        groupSelectQuery.addSelectColumn(Column.getColumn("ADSProductDelegationDetails", "SELECT_ALL_DELEGATION_AVAILABLE"));
        groupSelectQuery.addSelectColumn(Column.getColumn("ADSProductDelegationDetails", "DELEGATION_TYPE"));

        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsADSRoles", "GROUP_ID", "TECHNICIANGROUP_VS_ADSROLES_GROUPID"));
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsADSRoles", "ROLE_ID", "TECHNICIANGROUP_VS_ADSROLES_ROLE_ID"));
        groupSelectQuery.addSelectColumn(Column.getColumn("ADSRoles", "ROLE_ID", "ADSROLE_ID"));
        groupSelectQuery.addSelectColumn(Column.getColumn("ADSRoles", "ROLE_NAME", "ADSROLE_NAME"));
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDelegationVsRole", "TECHNICIANGROUP_VS_DELEGATION", "TECHGROUP_VS_DELEGATION_ID"));
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDelegationVsRole", "TECHNICIANGROUP_VS_ROLE", "TECHGROUP_VS_ROLE_ID"));
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsTechnician", "TECHNICIANGROUP_ID", "TECHGROUP_VS_GROUP_ID"));
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsTechnician", "TECHNICIAN_ID", "TECHGROUPTECHNICIAN_ID"));

        // Ascending PRIORITY_ID puts the group with the lowest priority value first, which matches
        // the order used by every other group query here.
        groupSelectQuery.addSortColumn(new SortColumn(Column.getColumn("FwTechnicianGroupDetails", "PRIORITY_ID"), true));
        return groupSelectQuery;
    }

    /**
     * User-side query for the group view, rooted at the group table so that only users mapped to
     * some group appear. withGroupRoles picks exactly one path to ADSRoles: through the group's
     * FwTechnicianGroupVsADSRoles rows, or through the user's own ADSTechnicianDelegatedRoles
     * rows. Only one join to ADSRoles is added, so the table appears once. Both Boolean parameters
     * are unboxed, so neither may be null.
     */
    public static SelectQuery getGroupViewTechnicianTableModelUserDetailsSelectQuery(Boolean isAscending, Boolean withGroupRoles) {
        SelectQuery technicianSelectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
        technicianSelectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsUser", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
        technicianSelectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsADSRoles", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
        technicianSelectQuery.addJoin(new Join("FwTechnicianGroupVsUser", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        technicianSelectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        technicianSelectQuery.addJoin(new Join("AaaUser", "AaaUserStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        technicianSelectQuery.addJoin(new Join("AaaUser", "ADSTechnicianDelegatedRoles", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        technicianSelectQuery.addJoin(new Join("AaaUser", "FWTechnicianFailureStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        if(withGroupRoles) {
            technicianSelectQuery.addJoin(new Join("FwTechnicianGroupVsADSRoles", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
        }else{
            technicianSelectQuery.addJoin(new Join("ADSTechnicianDelegatedRoles", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
        }
        // The AaaAccount, AaaAuthorizedRole and AaaRole chain brings in each login's authorised
        // roles alongside the delegation data.
        technicianSelectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
        technicianSelectQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
        technicianSelectQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
        technicianSelectQuery.addJoin(new Join("AaaUser", "ADSTechnicianVsProducts", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        technicianSelectQuery.addJoin(new Join("ADSTechnicianVsProducts", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.LEFT_JOIN));
        // Per-product component roles and delegations are reached through the user's own
        // ADSTechnicianVsProducts rows keyed by TECHNICIAN_ID, not through the group. These rows
        // therefore show what each user actually holds.
        technicianSelectQuery.addJoin(new Join("ADSTechnicianVsProducts", "ADSTechnicianVsComponentRoles", new String[]{"TECHNICIAN_ID"}, new String[]{"TECHNICIAN_ID"}, Join.LEFT_JOIN));
        technicianSelectQuery.addJoin(new Join("ADSTechnicianVsComponentRoles", "ADSComponentRoles", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, Join.LEFT_JOIN));
        technicianSelectQuery.addJoin(new Join("ADSTechnicianVsProducts", "ADSTechnicianVsDelegations", new String[]{"TECHNICIAN_ID"}, new String[]{"TECHNICIAN_ID"}, Join.LEFT_JOIN));
        technicianSelectQuery.addJoin(new Join("ADSTechnicianVsDelegations", "ADSTechnicianDelegations", new String[]{"DELEGATION_ID"}, new String[]{"DELEGATION_ID"}, Join.LEFT_JOIN));
        technicianSelectQuery.addJoin(new Join("ADSTechnicianVsDelegations", "ADSTechnicianDelegationsVsComponentRoles", new String[]{"TECHNICIAN_VS_DELEGATION_ID"}, new String[]{"TECHNICIAN_VS_DELEGATION_ID"}, Join.LEFT_JOIN));
        technicianSelectQuery.addJoin(new Join("ADSProducts", "ADSProductDelegationDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.LEFT_JOIN));

        technicianSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
        // Rows are sorted by login name, with the direction taken from isAscending.
        technicianSelectQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "NAME"), isAscending));
        return technicianSelectQuery;
    }

    /**
     * Same shape as the group-view user query, but rooted at AaaUser, so users who belong to no
     * group still appear. When withGroupRoles is true, the group tables are joined from the user
     * side to reach the group's ADS roles; otherwise roles come from the user's delegated roles.
     * The result is always sorted by login name in ascending order.
     */
    public static SelectQuery getGroupTechnicianTableModelUserDetailsSelectQuery(boolean withGroupRoles) {
        SelectQuery technicianSelectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
        technicianSelectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        technicianSelectQuery.addJoin(new Join("AaaUser", "AaaUserStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        technicianSelectQuery.addJoin(new Join("AaaUser", "ADSTechnicianDelegatedRoles", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        technicianSelectQuery.addJoin(new Join("AaaUser", "FWTechnicianFailureStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        if(withGroupRoles) {
            technicianSelectQuery.addJoin(new Join("AaaUser", "FwTechnicianGroupVsUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            technicianSelectQuery.addJoin(new Join("FwTechnicianGroupVsUser", "FwTechnicianGroupDetails", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
            technicianSelectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsADSRoles", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
            technicianSelectQuery.addJoin(new Join("FwTechnicianGroupVsADSRoles", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
        }else{
            technicianSelectQuery.addJoin(new Join("ADSTechnicianDelegatedRoles", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
        }
        technicianSelectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
        technicianSelectQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
        technicianSelectQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));

        technicianSelectQuery.addJoin(new Join("AaaUser", "ADSTechnicianVsProducts", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        technicianSelectQuery.addJoin(new Join("ADSTechnicianVsProducts", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.LEFT_JOIN));
        technicianSelectQuery.addJoin(new Join("ADSTechnicianVsProducts", "ADSTechnicianVsComponentRoles", new String[]{"TECHNICIAN_ID"}, new String[]{"TECHNICIAN_ID"}, Join.LEFT_JOIN));
        technicianSelectQuery.addJoin(new Join("ADSTechnicianVsComponentRoles", "ADSComponentRoles", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, Join.LEFT_JOIN));
        technicianSelectQuery.addJoin(new Join("ADSTechnicianVsProducts", "ADSTechnicianVsDelegations", new String[]{"TECHNICIAN_ID"}, new String[]{"TECHNICIAN_ID"}, Join.LEFT_JOIN));
        technicianSelectQuery.addJoin(new Join("ADSTechnicianVsDelegations", "ADSTechnicianDelegations", new String[]{"DELEGATION_ID"}, new String[]{"DELEGATION_ID"}, Join.LEFT_JOIN));
        technicianSelectQuery.addJoin(new Join("ADSTechnicianVsDelegations", "ADSTechnicianDelegationsVsComponentRoles", new String[]{"TECHNICIAN_VS_DELEGATION_ID"}, new String[]{"TECHNICIAN_VS_DELEGATION_ID"}, Join.LEFT_JOIN));
        technicianSelectQuery.addJoin(new Join("ADSProducts", "ADSProductDelegationDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.LEFT_JOIN));


        technicianSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
        technicianSelectQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "NAME"), true));
        return technicianSelectQuery;
    }

    /**
     * Group-side query for the technician view. It combines the complete group query's joins with
     * member users, their products and FWTechnicianFailureStatus rows, and each product's
     * ADSProductDelegationDetails. All columns are selected and the result is sorted by ascending
     * PRIORITY_ID.
     */
    public static SelectQuery getGroupTechnicianTableModelGroupDetailsSelectQuery() {
        SelectQuery groupSelectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsProducts", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupVsTechnician", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsUser", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsUser", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("AaaUser", "ADSTechnicianVsProducts", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("AaaUser", "FWTechnicianFailureStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupVsDelegation", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupVsComponentRoles", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsComponentRoles", "ADSComponentRoles", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("ADSComponentRoles", "ADSComponentRolesVsProducts", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsDelegation", "ADSTechnicianDelegations", new String[]{"DELEGATION_ID"}, new String[]{"DELEGATION_ID"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsDelegation", "FwTechnicianGroupDelegationVsRole", new String[]{"TECHNICIANGROUP_VS_DELEGATION"},new String[]{"TECHNICIANGROUP_VS_DELEGATION"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("ADSTechnicianDelegations", "ADSDelegationTypes", new String[]{"DELEGATION_TYPE_ID"}, new String[]{"DELEGATION_TYPE_ID"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsADSRoles", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsADSRoles", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
        groupSelectQuery.addJoin(new Join("ADSProducts", "ADSProductDelegationDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.LEFT_JOIN));

        groupSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
        groupSelectQuery.addSortColumn(new SortColumn(Column.getColumn("FwTechnicianGroupDetails", "PRIORITY_ID"), true));
        return groupSelectQuery;
    }

    /*  technician group vs products mapping details */

    private static SelectQuery getActiveTechnicianGroupMappingSelectQuery(){
        // Rooted at AaaUser. It reaches a group's per-product mapping through the user's
        // ADSTechnicianVsProducts row and FwTechnicianGroupVsTechnician, which links that
        // user-product technician to a group product. The group itself is reached separately
        // through FwTechnicianGroupVsUser. As a result, the product mappings and the group
        // membership may come from different join paths.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
        selectQuery.addJoin(new Join("AaaUser", "ADSTechnicianVsProducts", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ADSTechnicianVsProducts", "FwTechnicianGroupVsTechnician", new String[]{"TECHNICIAN_ID"}, new String[]{"TECHNICIAN_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsTechnician", "FwTechnicianGroupVsProducts", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupVsDelegation", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsDelegation", "ADSTechnicianDelegations", new String[]{"DELEGATION_ID"}, new String[]{"DELEGATION_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsDelegation", "FwTechnicianGroupDelegationVsRole", new String[]{"TECHNICIANGROUP_VS_DELEGATION"},new String[]{"TECHNICIANGROUP_VS_DELEGATION"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ADSTechnicianDelegations", "ADSDelegationTypes", new String[]{"DELEGATION_TYPE_ID"}, new String[]{"DELEGATION_TYPE_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ADSTechnicianDelegations", "ADSTechnicianDelegationVsProducts", new String[]{"DELEGATION_ID"}, new String[]{"DELEGATION_ID"}, Join.LEFT_JOIN));

        selectQuery.addJoin(new Join("AaaUser", "FwTechnicianGroupVsUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsUser", "FwTechnicianGroupDetails", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupVsComponentRoles", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsADSRoles", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsADSRoles", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsComponentRoles", "ADSComponentRoles", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ADSComponentRoles", "ADSComponentRolesVsProducts", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, Join.LEFT_JOIN));
        return selectQuery;
    }

    /**
     * Adds the implementation-specific and group-type joins, sorts by ascending PRIORITY_ID and
     * selects every column. It then restricts the result to groups whose GROUP_STATUS is true. A
     * null userIds means no user filter, so enabled groups of all users are loaded.
     */
    public static DataObject getActiveTechnicianGroupMappingForUsers(Long[] userIds) throws Exception {
        SelectQuery selectQuery = getActiveTechnicianGroupMappingSelectQuery();
        TechnicianGroupDelegationInterface technicianGroupDelegation = getTechnicianGroupDelegationImpl();
        technicianGroupDelegation.selectQueryGroupDetails(selectQuery);
        TechnicianGroup.addQueryDetails(selectQuery);
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwTechnicianGroupDetails", "PRIORITY_ID"), true));
        // Must run after every join has been added, so that the columns of the tables joined by
        // the delegation implementation and by TechnicianGroup are also selected.
        DBUtil.addAllTableColumnToQuery(selectQuery);
        Criteria criteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_STATUS"), true, Criteria.EQUAL);
        if(userIds != null) {
            criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("AaaUser", "USER_ID"), userIds, Criteria.IN));
        }
        selectQuery.setCriteria(criteria);
        return CommonUtil.getPersistence().get(selectQuery);
    }

    public static DataObject getTechnicianGroupCompleteDo(String groupType) throws Exception {
        // A null criteria places no filter on the query, so every group of every status and domain
        // is loaded.
        return getTechnicianGroupCompleteDo(groupType, (Criteria) null);
    }

    public static DataObject getTechnicianGroupCompleteDo(String groupType, String gUID, Long domainId) throws Exception {
        // The handler for groupType builds the criteria that picks one group from its GUID and
        // domain id. addOrUpdateTechnicianGroup uses this overload to find out whether a group
        // already exists.
        return getTechnicianGroupCompleteDo(groupType, TechnicianGroup.valueOf(groupType).getHandlerClass().getUpdatedCriteria(gUID, domainId));
    }

    /**
     * Only the handler for the given group type adds its table details here. The criteria-only
     * overload instead calls TechnicianGroup.addQueryDetails. The delegation implementation's
     * joins come after the handler's, and the column selection comes last so that all of them are
     * covered.
     */
    public static DataObject getTechnicianGroupCompleteDo(String groupType, Criteria criteria) throws Exception {
        TechnicianGroupInterface technicianGroupInterface = TechnicianGroup.valueOf(groupType).getHandlerClass();
        TechnicianGroupDelegationInterface technicianGroupDelegation = getTechnicianGroupDelegationImpl();
        SelectQuery selectQuery = getTechnicianGroupCompleteSelectQuery();
        technicianGroupInterface.getTableDetails(selectQuery);
        technicianGroupDelegation.selectQueryGroupDetails(selectQuery);
        selectQuery.setCriteria(criteria);
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwTechnicianGroupDetails", "PRIORITY_ID"), true));
        DBUtil.addAllTableColumnToQuery(selectQuery);
        return CommonUtil.getPersistence().get(selectQuery);
    }

    /**
     * Loads groups of every type matching the criteria. getConfiguredTechnicianGroup,
     * getUserAssociatedGroups and the second getTechnicianProperties overload all use this result
     * shape.
     */
    public static DataObject getTechnicianGroupCompleteDo(Criteria criteria) throws Exception {
        TechnicianGroupDelegationInterface technicianGroupDelegation = getTechnicianGroupDelegationImpl();
        SelectQuery selectQuery = getTechnicianGroupCompleteSelectQuery();
        technicianGroupDelegation.selectQueryGroupDetails(selectQuery);
        TechnicianGroup.addQueryDetails(selectQuery);
        selectQuery.setCriteria(criteria);
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwTechnicianGroupDetails", "PRIORITY_ID"), true));
        DBUtil.addAllTableColumnToQuery(selectQuery);
        return CommonUtil.getPersistence().get(selectQuery);
    }

    /**
     * Lighter group query without delegations, component roles or ADS roles. It keeps members,
     * their products and the per-product technician links, which is enough for
     * TechnicianGroup.getConfiguredTechnicianGroupDetails in the DB-based user-group lookups. No
     * sort is added, so callers sort the resulting lists themselves.
     */
    public static DataObject getTechnicianGroupDo(Criteria criteria) throws Exception {
        TechnicianGroupDelegationInterface technicianGroupDelegation = getTechnicianGroupDelegationImpl();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
        selectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsUser", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsUser", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("AaaUser", "ADSTechnicianVsProducts", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsProducts", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupVsTechnician", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, Join.LEFT_JOIN));
        technicianGroupDelegation.selectQueryGroupDetails(selectQuery);
        TechnicianGroup.addQueryDetails(selectQuery);
        selectQuery.setCriteria(criteria);
        DBUtil.addAllTableColumnToQuery(selectQuery);
        return CommonUtil.getPersistence().get(selectQuery);
    }

    /**
     * Creates a group, or updates the one found for its type, GUID and domain. All changes are
     * collected in one DataObject and written once, with add for a new group and update for an
     * existing one. Any failure is logged and rethrown wrapped in a RuntimeException.
     */
    public static void addOrUpdateTechnicianGroup(GroupTechnicianProperties groupTechnicianProperties) {
        try {
            DataObject dataObject = getTechnicianGroupCompleteDo(groupTechnicianProperties.getGroupType(), groupTechnicianProperties.getGroupGUId(), groupTechnicianProperties.getDomainId());
            // Set to true only when no group row was found. It chooses add or update and decides
            // whether postProcess and updateOthersGroupPriority run.
            Boolean isNewUser = false;
            Object productGroupId;
            Row technicianGroup;

            if (dataObject.isEmpty()) {
                isNewUser = true;
                dataObject = new WritableDataObject();
                // For a new row, the GROUP_ID read back before storage is used as the key in every
                // child row and as PRIORITY_ID. Children added to this same DataObject therefore
                // refer to the group before it exists in the database.
                technicianGroup = new Row("FwTechnicianGroupDetails");
                dataObject.addRow(technicianGroup);

                // An explicit group name wins. Otherwise the type's handler adds its own rows to
                // the DataObject under the new GROUP_ID and returns the name to use.
                String groupName = groupTechnicianProperties.getGroupName() != null ? groupTechnicianProperties.getGroupName() :
                        TechnicianGroup.valueOf(groupTechnicianProperties.getGroupType()).getHandlerClass().addTechnicianDetails(groupTechnicianProperties.getGroupGUId(),
                                groupTechnicianProperties.getDomainId(), technicianGroup.get("GROUP_ID"), dataObject);
                technicianGroup.set("GROUP_GUID", groupTechnicianProperties.getGroupGUId());
                technicianGroup.set("GROUP_NAME", groupName);

                if (groupTechnicianProperties.getGroupDescription() != null) {
                    technicianGroup.set("GROUP_DESCRIPTION", groupTechnicianProperties.getGroupDescription());
                }

                technicianGroup.set("GROUP_STATUS", "1");
                technicianGroup.set("CREATED_TIME", System.currentTimeMillis());
                // The domain is resolved from the domain name in the properties, not from the
                // domain id used in the lookup above.
                technicianGroup.set("DOMAIN_ID", ADSDomainHandler.getDomainId(groupTechnicianProperties.getDomainName()));
                // A new group starts with PRIORITY_ID equal to its GROUP_ID. Because group lists
                // sort ascending on PRIORITY_ID, it lands near the end until
                // updateOthersGroupPriority moves the OTHER_AUTHENTICATION group behind it.
                technicianGroup.set("PRIORITY_ID", technicianGroup.get("GROUP_ID"));
                Long createdUserId = CommonUtil.getUserID();
                // The creator is the current user, or the default admin user when no user id is
                // available, for example in a background context.
                technicianGroup.set("CREATED_USER_ID", createdUserId != null ? createdUserId : TechnicianUtil.getDefaultAdminuserId());
                productGroupId = technicianGroup.get("GROUP_ID");
            } else {
                // For an existing group, only GROUP_DESCRIPTION may change here. Name, status,
                // domain and priority are left as stored.
                technicianGroup = dataObject.getFirstRow("FwTechnicianGroupDetails");
                productGroupId = technicianGroup.get("GROUP_ID");

                if (groupTechnicianProperties.getGroupDescription() != null) {
                    technicianGroup.set("GROUP_DESCRIPTION", groupTechnicianProperties.getGroupDescription());
                }

                dataObject.updateRow(technicianGroup);
            }

            Iterator iterator;

            // Reconciles FwTechnicianGroupVsADSRoles with the requested role set: stored roles
            // that are not requested are deleted, requested roles already stored are kept, and the
            // rest are added. Example: stored {1, 2}, requested {2, 3}, so row 1 is deleted, row 2
            // is kept and a row for 3 is added. An empty request skips the whole block, so
            // existing roles stay unchanged rather than being cleared.
            Set<Long> roleIds = groupTechnicianProperties.getRoles();
            Set<Long> addedRoleId = new HashSet<>();
            if (!roleIds.isEmpty()) {
                Criteria rolescriteria = new Criteria(Column.getColumn("FwTechnicianGroupVsADSRoles", "GROUP_ID"), productGroupId, Criteria.EQUAL);
                iterator = dataObject.getRows("FwTechnicianGroupVsADSRoles", rolescriteria);
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long roleId = (Long) row.get("ROLE_ID");
                    // addedRoleId records roles already kept. A second stored row with the same
                    // ROLE_ID skips the delete branch and is kept as well. The removals act on the
                    // set returned by getRoles.
                    if (!addedRoleId.contains(roleId)) {
                        if (roleIds.contains(roleId)) {
                            roleIds.remove(roleId);
                        } else {
                            dataObject.deleteRow(row);
                            continue;
                        }
                    } else {
                        roleIds.remove(roleId);
                        continue;
                    }
                    addedRoleId.add(roleId);
                }
                // Every id still in roleIds was not matched by a stored row, so each one becomes a
                // new mapping row under the group's GROUP_ID.
                Iterator<Long> roleIdIterator = roleIds.iterator();
                while (roleIdIterator.hasNext()) {
                    Long roleID = roleIdIterator.next();
                    Row roleDetails = new Row("FwTechnicianGroupVsADSRoles");
                    roleDetails.set("GROUP_ID", productGroupId);
                    roleDetails.set("ROLE_ID", roleID);
                    dataObject.addRow(roleDetails);
                    addedRoleId.add(roleID);

                }
            }
            // The implementation writes the group's product delegation rows, then
            // CentralisedDelegationUtil adds the component delegation rows, and finally preProcess
            // may adjust the whole DataObject. All three steps change the same DataObject before
            // the single write below.
            getTechnicianGroupDelegationImpl().updateDelegationDetails(dataObject, productGroupId, groupTechnicianProperties.getDelegationDetails());
            CentralisedDelegationUtil.addOrUpdateDelegationDetails(dataObject, CentralisedDelegationUtil.handleDelegationRoleFromRequest(groupTechnicianProperties.getComponentDelegationDetails()), null, true, true);
            getTechnicianGroupDelegationImpl().preProcess(dataObject, groupTechnicianProperties, isNewUser);
            // Only creation triggers postProcess and the priority change. Updates never move the
            // OTHER_AUTHENTICATION group.
            if (isNewUser) {
                CommonUtil.getPersistence().add(dataObject);
                getTechnicianGroupDelegationImpl().postProcess();
                updateOthersGroupPriority();
            } else {
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception at addOrUpdating technician group:", exception);
            throw new RuntimeException(exception);
        }
    }

    /**
     * Moves the group named OTHER_AUTHENTICATION to the end of the priority order. Example:
     * priorities 1, 2 and 5, with OTHER_AUTHENTICATION at 2, give a maximum of 5, so it becomes 6.
     * If it already holds the maximum, say 5, it still becomes 6. Any failure, including a missing
     * OTHER_AUTHENTICATION row, is logged and swallowed, so group creation itself still succeeds.
     */
    private static void updateOthersGroupPriority() {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_NAME"), "OTHER_AUTHENTICATION", Criteria.EQUAL));
            selectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            // The same query object is reused. With its criteria cleared, a one-row range and a
            // descending sort on PRIORITY_ID, it returns the group with the highest priority value
            // across all groups.
            selectQuery.setCriteria(null);
            selectQuery.setRange(new Range(0,1));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwTechnicianGroupDetails", "PRIORITY_ID"), false));
            Row row = dataObject.getFirstRow("FwTechnicianGroupDetails");
            row.set("PRIORITY_ID", (Long) CommonUtil.getPersistence().get(selectQuery).getFirstRow("FwTechnicianGroupDetails").get("PRIORITY_ID") + 1);
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception at updating other group priority:", exception);
        }
    }

    public static void getTechnicianGroupUserList(String groupType, long domainId, JSONObject userDetail) {
        try {
            Long productGroupId = TechnicianGroup.valueOf(groupType).getHandlerClass().getProductGroupId(groupType, domainId);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupVsProducts"));
            selectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupVsTechnician", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("FwTechnicianGroupVsTechnician", "ADSTechnicianVsProducts", new String[]{"TECHNICIAN_ID"}, new String[]{"TECHNICIAN_ID"}, Join.LEFT_JOIN));
            selectQuery.setCriteria(new Criteria(Column.getColumn("FwTechnicianGroupVsProducts", "GROUP_ID"), productGroupId, Criteria.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator<Row> techniciansVsProduct = dataObject.getRows("ADSTechnicianVsProducts");
                while (techniciansVsProduct.hasNext()) {
                    Row technicianVsproduct = techniciansVsProduct.next();
                    technicianVsproduct.get("USER_ID");
                }
            }
        } catch (Exception exception) {}
    }

    /*Delegation*/
    public static HashMap<String, ArrayList> getConfiguredTechnicianGroup(String domainName) throws Exception {
        // Loads every group of the domain, whatever its status, and lets TechnicianGroup group the
        // result by group type. Each key is a type name and each value holds that type's group
        // entries.
        return TechnicianGroup.getConfiguredTechnicianGroupDetails(getTechnicianGroupCompleteDo(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "DOMAIN_ID"), ADSDomainHandler.getDomainId(domainName), Criteria.EQUAL)));
    }

    /**
     * The method use to fetch all parent entries delegation and roles details
     *
     * @param userAssociatedGroups groups the user belongs to
     * @return group GUID and its delegation details
     */

    public static HashMap<String, HashMap> getParentDelegationDetails(ArrayList<Properties> userAssociatedGroups,DataObject dataObject , Long userId, boolean excludeDisabledMappings, boolean excludeNewMappings, boolean excludeNewProducts, TechnicianProperties technicianProperties) throws Exception {

        // Keyed by group GUID. Each value holds a "DELEGATION" set from the implementation and a
        // "ROLES" set of ADS role ids. Groups skipped by the filters below have no entry.
        HashMap<String, HashMap> roleDelegationDetails = new HashMap<>();
        // When the user is unknown and products new to the user must be excluded, every product
        // counts as new, so nothing is collected.
        if(excludeNewProducts && userId == null){
            return roleDelegationDetails;
        }

        // Holds only the rows linked to this user's AaaUser row. It stays empty when the user id
        // is null or the user is not in dataObject, so groupVsUserRow is then null for every group
        // and each group counts as a new mapping.
        DataObject userDataObject = new WritableDataObject();

        if(userId != null){
            Row row = dataObject.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, Criteria.EQUAL));
            if(row != null){
                userDataObject = dataObject.getDataObject(dataObject.getTableNames(),row);
            }
        }

        // The setting of the current product. When multi-role selection is off, the loop below
        // stops after the first group that passes the filters. The group list is sorted by
        // ascending PRIORITY_ID, so that group is the highest-ranked one.
        boolean isMultiRole = TechnicianUtil.getProductDelegationDetails(CommonUtil.getProductId()).getBoolean("IS_MULTI_ROLE_SELECTION");
        for (Properties properties : userAssociatedGroups) {
            HashMap<String, Set> delegationDetails = new HashMap<>();
            HashMap<String, HashMap> roleDelegation = new HashMap<>();

            Criteria groupCriteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_GUID"), properties.getProperty("OBJECT_GUID"), Criteria.EQUAL);
            Row groupRow = dataObject.getRow("FwTechnicianGroupDetails",groupCriteria);
            Row groupVsUserRow = userDataObject.getRow("FwTechnicianGroupVsUser",groupCriteria);

            // A disabled group is skipped when disabled mappings are excluded, or when the user is
            // not yet mapped to it. So a disabled group the user already belongs to is still read
            // unless excludeDisabledMappings is set. Every GUID in the list is expected to have a
            // details row in dataObject, since its GROUP_STATUS is read directly.
            if((excludeDisabledMappings || groupVsUserRow == null) && !(Boolean) dataObject.getRow("FwTechnicianGroupDetails", groupCriteria).get("GROUP_STATUS")){
                continue;
            }

            // With excludeNewMappings, only groups the user is already stored as a member of
            // contribute roles and delegations.
            if(excludeNewMappings && groupVsUserRow == null){
                continue;
            }


            if (!dataObject.isEmpty()) {
                // Overall Delegation
                delegationDetails = new HashMap<>();
                // The implementation extracts the delegation ids for this GUID from the shared
                // dataObject. Role ids are then gathered from the FwTechnicianGroupVsADSRoles rows
                // selected by the same GUID criteria.
                delegationDetails.put("DELEGATION", getTechnicianGroupDelegationImpl().getDelegationIds(dataObject, properties.getProperty("OBJECT_GUID")));
                Iterator iterator = dataObject.getRows("FwTechnicianGroupVsADSRoles", groupCriteria);
                Set<Long> roleList = new HashSet<>();
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    roleList.add((Long) row.get("ROLE_ID"));
                }
                delegationDetails.put("ROLES", roleList);

            }
            // An entry is stored even when dataObject is empty; it is then an empty map without
            // ROLES or DELEGATION keys.
            roleDelegationDetails.put(properties.getProperty("OBJECT_GUID"), delegationDetails);
            // Records which group serves the current product. The same TechnicianProperties is
            // later handed to getComponentDelegationRoles, which uses the recorded
            // product-to-group pairs to skip mappings already counted.
            if(technicianProperties != null && groupRow != null) {
                technicianProperties.setProductVsGroupId(CommonUtil.getProductId(), (Long) groupRow.get("GROUP_ID"));
            }
            if(!isMultiRole) {
                break;
            }
        }
        return roleDelegationDetails;
    }

    /**
     * True when the user is mapped to at least one group whose IS_DEFAULT is false. The criteria
     * sits on a left-joined table, so users with no mapping, or with only default-group mappings,
     * return no rows and give false.
     */
    private static Boolean loadGroupTechCacheFromDB(Long userId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));

        selectQuery.addJoin(new Join("AaaUser", "FwTechnicianGroupVsUser",
                new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));

        selectQuery.addJoin(new Join("FwTechnicianGroupVsUser", "FwTechnicianGroupDetails",
                new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));

        Criteria criteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "IS_DEFAULT"),false, Criteria.EQUAL).and(
            new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, Criteria.EQUAL)
        );
        selectQuery.setCriteria(criteria);

        selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));

        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        return !dataObject.isEmpty();
    }

    /**
     * A null id gives false without a lookup. A cache miss loads the answer and stores it. On
     * failure, false is returned without caching, so the next call retries the database.
     */
    public static boolean isGroupTechnician(Long userId) {
        if (userId == null) return false;
        try {
            Boolean result = TECHNICIAN_CACHE.get(userId);
            if (result == null) {
                result = loadGroupTechCacheFromDB(userId);
                TECHNICIAN_CACHE.put(userId, result);
            }
            return result;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking technician group for userId: " + userId, e);
            return false;
        }
    }

    public static void resetGroupTechnicianCache() {
        TECHNICIAN_CACHE.clear();
    }

    public static void removeFromGroupTechnicianCache(Long userId) {
        if (userId != null) {
            TECHNICIAN_CACHE.remove(userId);
        }
    }

    /**
     * Builds the per-product component entries for a user as a JSON array. Each entry holds
     * PRODUCT_ID, PRODUCT_NAME, OPERATION, roles (id to name) and delegations (type to array). The
     * user's own groups are read first and then all groups in groupDataObject, with the same
     * filters as getParentDelegationDetails. technicianProperties is consulted for every product
     * row, so callers pass a non-null instance.
     */
    public static JSONArray getComponentDelegationRoles(DataObject groupDataObject, Long userId, boolean excludeDisabledMappings, boolean excludeNewMappings, boolean excludeNewProducts, TechnicianProperties technicianProperties) throws Exception {

        DataObject userDataObject = new WritableDataObject();

        if(userId != null){
            Row row = groupDataObject.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, Criteria.EQUAL));
            if(row != null){
                userDataObject = groupDataObject.getDataObject(groupDataObject.getTableNames(),row);
            }
        }

        JSONArray componentDetailArray = new JSONArray();

        Criteria criteria = null;

        // Maps each TECHNICIANGROUP_VS_ROLE id to its COMPONENT_ROLE_ID.
        // FwTechnicianGroupDelegationVsRole rows store only the former, so delegated roles are
        // translated through this map below.
        Map<Long, Long> roleVsIdMap = new HashMap<>();

        Iterator componentRolesIterator = groupDataObject.getRows("FwTechnicianGroupVsComponentRoles");

        while (componentRolesIterator.hasNext()){
            Row groupComponentRoles = (Row) componentRolesIterator.next();
            roleVsIdMap.put((Long) groupComponentRoles.get("TECHNICIANGROUP_VS_ROLE"), (Long) groupComponentRoles.get("COMPONENT_ROLE_ID"));
        }

        // Products the user already holds decide OPERATION (UPDATE or ADD) and the
        // excludeNewProducts filter.
        Iterator iterator = userDataObject.getRows("ADSTechnicianVsProducts");

        Set<Long> existingProducts = new HashSet<>();


        while (iterator.hasNext()){
            Row row = (Row) iterator.next();
            existingProducts.add((Long) row.get("PRODUCT_ID"));
        }

        // When the loaded rows show no products for a known user, for example because
        // groupDataObject was not loaded with the user's product rows, the user's
        // ADSTechnicianVsProducts rows are read straight from the database.
        if (existingProducts.isEmpty() && userId != null) {
            // fall back to the user's products stored directly in the database

            SelectQuery directProductQuery = new SelectQueryImpl(Table.getTable("ADSTechnicianVsProducts"));
            directProductQuery.setCriteria(new Criteria(Column.getColumn("ADSTechnicianVsProducts", "USER_ID"), userId, Criteria.EQUAL));
            directProductQuery.addSelectColumn(Column.getColumn("ADSTechnicianVsProducts", "*"));

            DataObject directProductDO = CommonUtil.getPersistence().get(directProductQuery);
            Iterator directIterator = directProductDO.getRows("ADSTechnicianVsProducts");
            while (directIterator.hasNext()) {
                Row row = (Row) directIterator.next();
                existingProducts.add((Long) row.get("PRODUCT_ID"));
            }
        }

        // Id to name of every component role in the loaded data. This is the fallback name source
        // when a delegated role is not among the roles collected for that product.
        JSONObject commonRoles = new JSONObject();

        // An empty group DataObject gives an empty array, even when existing products were found
        // above.
        if(groupDataObject.isEmpty()){
            return componentDetailArray;
        } else {

            Iterator adsComponentRolesIterator = groupDataObject.getRows("ADSComponentRoles");

            while (adsComponentRolesIterator.hasNext()) {
                Row row = (Row) adsComponentRolesIterator.next();
                commonRoles.put(String.valueOf(row.get("COMPONENT_ROLE_ID")), row.get("COMPONENT_ROLE_NAME"));
            }

            // The user's own groups go first. Their product-to-group pairs are recorded in
            // technicianProperties, so the second pass over all groups skips those same pairs and
            // only adds mappings the user is not yet part of.
            addComponentDelegationsToTechnician(userDataObject, excludeDisabledMappings, excludeNewMappings, excludeNewProducts, technicianProperties, existingProducts, componentDetailArray, roleVsIdMap, commonRoles);

            addComponentDelegationsToTechnician(groupDataObject, excludeDisabledMappings, excludeNewMappings, excludeNewProducts, technicianProperties, existingProducts, componentDetailArray, roleVsIdMap, commonRoles);

        }
        return componentDetailArray;
    }

    /**
     * Appends or extends one entry per product in componentDetailArray. The array and
     * technicianProperties are shared across both passes, so the order of calls decides which
     * group's settings come first. Group and delegation rows are read from each group's own
     * sub-DataObject, while the per-product technician link is looked up in the DataObject passed
     * in.
     */
    private static void addComponentDelegationsToTechnician(DataObject dataObject, boolean excludeDisabledMappings, boolean excludeNewMappings, boolean excludeNewProducts, TechnicianProperties technicianProperties, Set<Long> existingProducts, JSONArray componentDetailArray, Map<Long, Long> roleVsIdMap, JSONObject commonRoles) throws DataAccessException {
        Iterator technicianGroupIterator = dataObject.getRows("FwTechnicianGroupDetails");

        while (technicianGroupIterator.hasNext()) {
            Row technicianGroupRow = (Row) technicianGroupIterator.next();
            DataObject groupDataObject = dataObject.getDataObject(dataObject.getTableNames(), technicianGroupRow);

            Iterator groupVsProducts = groupDataObject.getRows("FwTechnicianGroupVsProducts");

            while (groupVsProducts.hasNext()) {
                // to add product details + delegations
                JSONObject componentDetail = new JSONObject();
                JSONObject roles = new JSONObject();
                JSONObject delegations = new JSONObject();

                Row groupVsProduct = (Row) groupVsProducts.next();
                // A null link means the user is not yet stored as a technician of this group
                // product, so it counts as a new mapping for the filters below.
                Row technicianGroupVsTechnician = dataObject.getRow("FwTechnicianGroupVsTechnician", groupVsProduct);
                Long productID = (Long) groupVsProduct.get("PRODUCT_ID");

                // A mapping is skipped when its product and technician group are already recorded,
                // when it is disabled and disabled or new mappings are excluded, when it is new
                // and new mappings are excluded, or when the product is new to the user and new
                // products are excluded.
                if(technicianProperties.isProductVsGroupExist(productID, (Long) groupVsProduct.get("TECHNICIANGROUP_ID")) || ((excludeDisabledMappings || technicianGroupVsTechnician == null) && !(Boolean) groupVsProduct.get("STATUS")) || (excludeNewMappings && technicianGroupVsTechnician == null) || (excludeNewProducts && !existingProducts.contains(productID))){
                    continue;
                }

                // Looks for an entry for this product made by an earlier group. PRODUCT_ID is
                // stored as a string, and getLong parses it back for the comparison.
                for (int i = 0; i < componentDetailArray.length(); i++) {
                    JSONObject componentObject = componentDetailArray.getJSONObject(i);
                    if (componentObject.getLong("PRODUCT_ID") == productID) {
                        roles = componentObject.getJSONObject("roles");
                        delegations = componentObject.getJSONObject("delegations");
                        componentDetail = componentObject;
                        break;
                    }
                }

                JSONObject productDelegations = TechnicianUtil.getProductDelegationDetails(productID);

                // When an earlier group already filled this product's roles and the product does
                // not allow multiple roles, the first group processed wins and this one is
                // ignored.
                if(!roles.keySet().isEmpty() && !productDelegations.getBoolean("IS_MULTI_ROLE_SELECTION")){
                    continue;
                }

                // A new entry is appended before it is filled. The roles and delegations objects
                // held here are the same ones put into it, so the later changes show up in the
                // array.
                if(componentDetail.keySet().isEmpty()) {

                    componentDetailArray.put(componentDetail);

                    componentDetail.put("PRODUCT_ID", String.valueOf(productID));
                    componentDetail.put("PRODUCT_NAME", CommonUtil.getProductName(productID));
                    componentDetail.put("OPERATION", existingProducts.contains(productID) ? "UPDATE" : "ADD");
                    componentDetail.put("roles", roles);
                    componentDetail.put("delegations", delegations);
                }

                // role inclusion
                Criteria roleCriteria = new Criteria(Column.getColumn("ADSComponentRolesVsProducts", "PRODUCT_ID"), productID, Criteria.EQUAL);

                // Component roles are limited to those whose ADSComponentRolesVsProducts row names
                // this product.
                Iterator componentRoles = groupDataObject.getRows("ADSComponentRoles", roleCriteria);

                boolean isRoleAvailable = false;

                while (componentRoles.hasNext()) {
                    Row rolesRow = (Row) componentRoles.next();
                    roles.put(((Long) rolesRow.get("COMPONENT_ROLE_ID")).toString(), (String) rolesRow.get("COMPONENT_ROLE_NAME"));
                    isRoleAvailable = true;
                }


                //delegation group list

                boolean isAllDelegationProduct = TechnicianUtil.isSelectAllDelegationTypeProduct(productID);

                // For MULTI_LEVEL products, every delegation type starts with an empty array, so
                // each type key is present even when the group delegates nothing of that type.
                if(productDelegations.optString("DELEGATION_TYPE").equals("MULTI_LEVEL")){
                    List<String> delegationTypes = TechnicianUtil.getDelegationTypes(productID);

                    for(String delegation : delegationTypes){
                        delegations.put(delegation, new JSONArray());
                    }

                }

                // Delegations are those mapped to this technician group. Each is put in the array
                // for its type name, and an existing id is reused rather than repeated. Example:
                // delegation 7 reached through two mappings appears once under its type, and gains
                // the delegated roles of both.
                Iterator groupVsDelegation = groupDataObject.getRows("FwTechnicianGroupVsDelegation", new Criteria(Column.getColumn("FwTechnicianGroupVsDelegation", "TECHNICIANGROUP_ID"), groupVsProduct.get("TECHNICIANGROUP_ID"), Criteria.EQUAL));
                while (groupVsDelegation.hasNext()) {
                    Row groupVsDelegationRow = (Row) groupVsDelegation.next();
                    Iterator technicianDelegations = groupDataObject.getRows("ADSTechnicianDelegations", new Criteria(Column.getColumn("ADSTechnicianDelegations", "DELEGATION_ID"), groupVsDelegationRow.get("DELEGATION_ID"), Criteria.EQUAL));
                    while (technicianDelegations.hasNext()) {
                        Row delegation = (Row) technicianDelegations.next();
                        Row delegationTypeRow = groupDataObject.getRow("ADSDelegationTypes", new Criteria(Column.getColumn("ADSDelegationTypes", "DELEGATION_TYPE_ID"), delegation.get("DELEGATION_TYPE_ID"), Criteria.EQUAL));

                        String delegationType = (String) delegationTypeRow.get("DELEGATION_TYPE");

                        JSONObject delegationDetail = new JSONObject();

                        JSONArray delegationTypeArray = delegations.optJSONArray(delegationType);

                        if (delegationTypeArray == null) {
                            delegationTypeArray = new JSONArray();
                            delegations.put(delegationType, delegationTypeArray);
                        }

                        // The "id" field is stored as a string, and getLong parses it for
                        // comparison with the DELEGATION_ID value.
                        for(int i = 0; i< delegationTypeArray.length(); i++){
                            JSONObject delegationTypeObject = delegationTypeArray.getJSONObject(i);
                            if(delegationTypeObject.getLong("id") == (Long) delegation.get("DELEGATION_ID")){
                                delegationDetail = delegationTypeObject;
                                break;
                            }
                        }
                        if(delegationDetail.isEmpty()) {
                            delegationTypeArray.put(delegationDetail);
                            delegationDetail.put("id", ((Long) delegation.get("DELEGATION_ID")).toString());
                            delegationDetail.put("name", (String) delegation.get("DELEGATION_ENTRY"));
                        }

                        // Delegated roles come from the FwTechnicianGroupDelegationVsRole rows
                        // linked to this group-delegation row. Each role id is translated through
                        // roleVsIdMap and added once, with its name taken from this product's
                        // roles when present and otherwise from commonRoles.
                        Iterator delegationVsRoleIterator = groupDataObject.getRows("FwTechnicianGroupDelegationVsRole", groupVsDelegationRow);
                        if(delegationVsRoleIterator.hasNext()){
                            JSONArray delegatedRole = delegationDetail.optJSONArray("delegatedRoles");
                            JSONArray delegatedRoleName = delegationDetail.optJSONArray("delegatedRoleNames");
                            if(delegatedRole == null){
                                delegatedRole = new JSONArray();
                                delegatedRoleName = new JSONArray();
                                delegationDetail.put("delegatedRoles", delegatedRole);
                                delegationDetail.put("delegatedRoleNames", delegatedRoleName);
                            }
                            while (delegationVsRoleIterator.hasNext()){
                                Row delegationVsRole = (Row) delegationVsRoleIterator.next();
                                Long roleId = roleVsIdMap.get(delegationVsRole.get("TECHNICIANGROUP_VS_ROLE"));
                                if(!JSONUtil.hasObject(delegatedRole, roleId.toString())) {
                                    delegatedRole.put(roleId.toString());
                                    delegatedRoleName.put(roles.has(roleId.toString()) ? roles.getString(roleId.toString()) : commonRoles.getString(roleId.toString()));
                                }
                            }
                        }

                    }
                }
                // A product that supports selecting all delegations, has roles and received no
                // delegation gets flagged, and its delegations are replaced with the full list for
                // the product. MULTI_LEVEL products already have their type keys filled in, so
                // this branch only applies to other delegation types.
                if(delegations.isEmpty() && isRoleAvailable && isAllDelegationProduct){
                    componentDetail.put("IS_ALL_DELEGATION_SELECTED", true);
                    componentDetail.put("delegations",getComponentDelegationDetail(productID));
                }
                // Records this product-to-group pair so that later calls with the same
                // TechnicianProperties skip it.
                if(technicianProperties != null) {
                    technicianProperties.setProductVsGroupId(productID, (Long) groupVsProduct.get("TECHNICIANGROUP_ID"));
                }
            }
        }
    }

    /**
     * Loads the given groups with their members and products. A null groupIds selects every group
     * whose IS_DEFAULT is not true, and any extra criteria is ANDed on. Only id, name, membership
     * and login columns are selected.
     */
    public static DataObject getGroupTechniciansDo(Long[] groupIds, Criteria criteria) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));

        selectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsUser", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsProducts", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsUser", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));

        Criteria groupCriteria = null;
        if (groupIds != null) {
            groupCriteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupIds, Criteria.IN);
        } else {
            groupCriteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "IS_DEFAULT"), true, Criteria.NOT_EQUAL);
        }
        if(criteria != null) {
            groupCriteria = DBUtil.andCriteria(groupCriteria, criteria);
        }

        selectQuery.setCriteria(groupCriteria);

        selectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "GROUP_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsUser", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsUser", "GROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsProducts", "TECHNICIANGROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsProducts", "GROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsProducts", "PRODUCT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));

        return CommonUtil.getPersistence().get(selectQuery);
    }

    /**
     * Turns {GROUP_IDS, IS_ENABLED, optional PRODUCT_ID} into the parameters for enabling or
     * disabling technicians. TECHNICIAN_IDS lists the user id of each login row. Without
     * PRODUCT_ID, userDetails groups login names by domain: logins a and b in d1 and c in d2 give
     * [{domainName:d1, userList:[a,b]}, {domainName:d2, userList:[c]}]. With PRODUCT_ID,
     * userDetails stays an empty array. Failures are rethrown wrapped in a RuntimeException.
     */
    public static JSONObject getEnableDisableTechnicianParams(JSONObject params) {
        JSONObject technicianParams = new JSONObject();
        try {
            Long[] groupIds = JSONUtil.toLongArray(params.getJSONArray("GROUP_IDS"));
            DataObject dataObject = getGroupTechniciansDo(groupIds, null);
            JSONArray technicianIds = new JSONArray();

            JSONArray technicianDetails = new JSONArray();

            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("AaaLogin");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    technicianIds.put(row.get("USER_ID"));

                    if (!params.has("PRODUCT_ID")) {
                        JSONObject technicianDetail = JSONUtil.getJSONObject(technicianDetails, "domainName", (String) row.get("DOMAINNAME"));
                        if (technicianDetail == null) {
                            technicianDetail = new JSONObject();
                            technicianDetail.put("domainName", (String) row.get("DOMAINNAME"));
                            technicianDetail.put("userList", new JSONArray().put(row.get("NAME")));
                            technicianDetails.put(technicianDetail);
                        } else {
                            technicianDetail.getJSONArray("userList").put(row.get("NAME"));
                        }
                    }
                }
            }
            technicianParams.put("TECHNICIAN_IDS", technicianIds);
            technicianParams.put("IS_ENABLED", params.getBoolean("IS_ENABLED"));
            if (params.has("PRODUCT_ID")) {
                technicianParams.put("PRODUCT_ID", params.getLong("PRODUCT_ID"));
            }
            technicianParams.put("userDetails", technicianDetails);

        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
        return technicianParams;
    }

    public static ArrayList<Properties> getUserAssociatedGroups(String loginName, String domainName, DataObject dataObject) {
        ArrayList<Properties> userAssociatedGroups = new ArrayList<>();
        try {
            // The configured groups are split by type, and each type's handler decides which of
            // its groups contain the given login, for example by directory membership. This does
            // not rely on stored FwTechnicianGroupVsUser rows.
            HashMap<String, ArrayList> configuredTechnicianGroupMap = TechnicianGroup.getConfiguredTechnicianGroupDetails(dataObject);
            for(String key : configuredTechnicianGroupMap.keySet()){
                TechnicianGroupInterface technicianGroupInterface = TechnicianGroup.valueOf(key).getHandlerClass();
                ArrayList<Properties> groupDetails = technicianGroupInterface.getUserAvailableInGroupList(loginName, domainName, configuredTechnicianGroupMap.get(key));
                userAssociatedGroups.addAll(groupDetails);
            }
            // Sorted by ascending PRIORITY_ID: priorities 5, 2 and 9 give the order 2, 5, 9. When
            // an exception occurs, it is logged and whatever was gathered so far, possibly
            // nothing, is returned.
            userAssociatedGroups.sort((o1, o2) -> (int) ((Long)o1.get("PRIORITY_ID") - (Long)o2.get("PRIORITY_ID")));
        }catch (Exception exception){
            logger.log(Level.SEVERE, "Exception in getUserAssociatedGroups: ",exception);
        }
        return userAssociatedGroups;
    }

    /**
     * getUserAssociatedGroupsFromDB
     * Fetches the enabled technician groups mapped to the user in the database, sorted by priority.
     */
    public static ArrayList<Properties> getUserAssociatedGroupsFromDB(String loginName, String domainName) {
        // Relies only on stored memberships of enabled groups. No handler is asked whether the
        // login still belongs, so the result reflects the last stored state.
        ArrayList<Properties> userAssociatedGroups = new ArrayList<>();
        try {
            DataObject dataObject = getUserMappedGroupsDO(CommonUtil.getUserId(loginName, domainName));
            HashMap<String, ArrayList> configuredTechnicianGroupMap = TechnicianGroup.getConfiguredTechnicianGroupDetails(dataObject);
            for(String key : configuredTechnicianGroupMap.keySet()){
                ArrayList<Properties> groupDetails = configuredTechnicianGroupMap.get(key);
                userAssociatedGroups.addAll(groupDetails);
            }
            userAssociatedGroups.sort((o1, o2) -> (int) ((Long)o1.get("PRIORITY_ID") - (Long)o2.get("PRIORITY_ID")));

        }catch (Exception exception){
            logger.log(Level.SEVERE, "Exception in getUserAssociatedGroupsFromDB: ", exception);
        }
        return userAssociatedGroups;
    }

    public static ArrayList<Properties> getUserAssociatedGroupsIncludingDisabled(String loginName, String domainName) {

        // Enabled mapped groups take precedence. Only when the user has none are all mapped groups
        // loaded regardless of status, so disabled groups appear only when no enabled group is
        // mapped.
        ArrayList<Properties> userAssociatedGroups = getUserAssociatedGroupsFromDB(loginName, domainName);

        if (!userAssociatedGroups.isEmpty()) {
            return userAssociatedGroups;
        }

        try {
            Long userId = CommonUtil.getUserId(loginName, domainName);
            DataObject dataObject = getUserMappedGroupsDO(userId, false);
            HashMap<String, ArrayList> configuredTechnicianGroupMap = TechnicianGroup.getConfiguredTechnicianGroupDetails(dataObject);
            for(String key : configuredTechnicianGroupMap.keySet()){
                ArrayList<Properties> groupDetails = configuredTechnicianGroupMap.get(key);
                userAssociatedGroups.addAll(groupDetails);
            }
            userAssociatedGroups.sort((o1, o2) -> (int) ((Long)o1.get("PRIORITY_ID") - (Long)o2.get("PRIORITY_ID")));

        }catch (Exception exception){
            logger.log(Level.SEVERE, "Exception in getUserAssociatedGroupsIncludingDisabled (fallback): ", exception);
        }
        return userAssociatedGroups;
    }

    public static ArrayList<Properties> getUserAssociatedGroups(String loginName, String domainName) throws Exception {
        // Limited to enabled groups of the named domain. The handlers then decide membership on
        // this data.
        Criteria criteria = DBUtil.andCriteria(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_STATUS"), true, Criteria.EQUAL),
                new Criteria(Column.getColumn("FwTechnicianGroupDetails", "DOMAIN_ID"), ADSDomainHandler.getDomainId(domainName), Criteria.EQUAL));
        DataObject dataObject = getTechnicianGroupCompleteDo(criteria);
        return getUserAssociatedGroups(loginName, domainName, dataObject);
    }

    public static DataObject getUserMappedGroupsDO(Long userId) throws Exception {
        return getUserMappedGroupsDO(userId, true);
    }

    /**
     * With activeOnly, a GROUP_STATUS true condition is ANDed onto the user filter. Without it,
     * groups of any status are returned.
     */
    public static DataObject getUserMappedGroupsDO(Long userId, boolean activeOnly) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, Criteria.EQUAL);
        if(activeOnly) {
            criteria = DBUtil.andCriteria(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_STATUS"), true, Criteria.EQUAL), criteria);
        }
        return getTechnicianGroupDo(criteria);
    }

    public static DataObject getEnabledTechnicianGroupsDO(ArrayList<Properties> groups) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_STATUS"), true, Criteria.EQUAL);
        return getTechnicianGroupsDo(groups, criteria);
    }

    /**
     * Restricts the criteria to the GUIDs of the given groups. An empty list adds no GUID
     * condition, so every group matching the criteria alone is loaded, which means every group
     * when the criteria is null.
     */
    public static DataObject getTechnicianGroupsDo(ArrayList<Properties> groups, Criteria criteria) throws Exception {
        ArrayList<String> guidList = new ArrayList<>();
        for(Properties group : groups){
            guidList.add((String) group.get("OBJECT_GUID"));
        }
        if(!guidList.isEmpty()) {
            criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_GUID"), guidList.toArray(),Criteria.IN));
        }
        return getTechnicianGroupDo(criteria);
    }

    public static TechnicianProperties getTechnicianDetails(GroupTechnicianProperties groupTechnicianProperties) throws DataAccessException {
        TechnicianProperties technicianProperties = null;
        // The group is selected by comparing its GROUP_ID with the properties' product group id.
        DataObject userDataObject = getTechnicianGroupMappingDo(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupTechnicianProperties.getProductGroupId(),Criteria.EQUAL));
        // Returns null, not an empty object, when the group has no login rows, so callers must
        // check for null.
        if (!userDataObject.isEmpty()) {
            Iterator aaaLogin = userDataObject.getRows("AaaLogin");
            while (aaaLogin.hasNext()) {
                if (technicianProperties == null) {
                    technicianProperties = new TechnicianProperties();
                }
                Row aaaLoginRow = (Row) aaaLogin.next();
                technicianProperties.addIndividualTechnician((Long) aaaLoginRow.get("USER_ID"), (String) aaaLoginRow.get("NAME"), (String) aaaLoginRow.get("DOMAINNAME"));
            }
        }
        return technicianProperties;
    }

    /**
     * Returns the CREATED_USER_ID of the first group with this GUID, or null when none exists.
     */
    public static Long getCreatedUserId(String groupGUID) throws Exception {
        DataObject dataObject = DBUtil.getDataObject("FwTechnicianGroupDetails", "GROUP_GUID", groupGUID);

        if (!dataObject.isEmpty()) {
            return (Long) dataObject.getFirstRow("FwTechnicianGroupDetails").get("CREATED_USER_ID");
        }
        return null;
    }

    /**
     * Compares values ignoring order. JSONObjects become key-sorted maps, and JSONArrays become
     * sets, so ["a","b","b"] equals ["b","a"]. Nested values are converted the same way. Any other
     * pair, including a JSONObject against a JSONArray, falls back to Objects.equals.
     */
    public static boolean areDelegationsOrRolesEqual(Object oldDelegationsOrRoles, Object newDelegationsOrRoles) {
        if (oldDelegationsOrRoles instanceof JSONObject && newDelegationsOrRoles instanceof JSONObject) {
            return jsonObjectToSortedMap((JSONObject) oldDelegationsOrRoles).equals(jsonObjectToSortedMap((JSONObject) newDelegationsOrRoles));
        } else if (oldDelegationsOrRoles instanceof JSONArray && newDelegationsOrRoles instanceof JSONArray) {
            return new HashSet<>(jsonArrayToList((JSONArray) oldDelegationsOrRoles)).equals(new HashSet<>(jsonArrayToList((JSONArray) newDelegationsOrRoles)));
        }
        return Objects.equals(oldDelegationsOrRoles, newDelegationsOrRoles);
    }

    /**
     * Nested objects become maps and nested arrays become sets, so equality is by content at every
     * depth. Scalars keep their own types, so the string "5" and the number 5 are not equal.
     */
    private static Map<String, Object> jsonObjectToSortedMap(JSONObject jsonObject) {
        Map<String, Object> map = new TreeMap<>();
        for (String key : jsonObject.keySet()) {
            Object val = jsonObject.get(key);
            map.put(key, val instanceof JSONObject ? jsonObjectToSortedMap((JSONObject) val) : (val instanceof JSONArray ? new HashSet<>(jsonArrayToList((JSONArray) val)) : val));
        }
        return map;
    }

    private static List<Object> jsonArrayToList(JSONArray jsonArray) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object val = jsonArray.get(i);
            list.add(val instanceof JSONObject ? jsonObjectToSortedMap((JSONObject) val) : (val instanceof JSONArray ? new HashSet<>(jsonArrayToList((JSONArray) val)) : val));
        }
        return list;
    }

    /**
     * Keeps only role names, in key iteration order, so old roles can be compared with a request
     * that lists names.
     */
    public static JSONArray transformRolesJSON(JSONObject rolesJSON) {
        JSONArray roleNames = new JSONArray();
        for (String key : rolesJSON.keySet()) {
            roleNames.put(rolesJSON.getString(key));
        }
        return roleNames;
    }

    /**
     * Reshapes stored delegation JSON into request form, based on the first item of each type.
     * Items with delegatedRoleNames become {name: roleNames}, items with only a name become the
     * bare name, and other shapes or empty arrays pass through unchanged. Example:
     * {"OU":[{"id":"7","name":"Sales","delegatedRoleNames":["Helpdesk"]}]} becomes
     * {"OU":[{"Sales":["Helpdesk"]}]}. Later items are expected to share the first item's shape,
     * because their fields are read with getString and getJSONArray.
     */
    public static JSONObject transformDelegationJSON(JSONObject delegationJSON) {
        JSONObject transformedJson = new JSONObject();

        for (String delegationType : delegationJSON.keySet()) {
            JSONArray delegations = delegationJSON.getJSONArray(delegationType);

            if (delegations.length() > 0) {
                JSONObject firstItem = delegations.getJSONObject(0);

                if (firstItem.has("delegatedRoleNames")) {
                    JSONArray transformedArray = new JSONArray();

                    for (int i = 0; i < delegations.length(); i++) {
                        JSONObject domainEntry = delegations.getJSONObject(i);
                        String domainName = domainEntry.getString("name");
                        JSONArray delegatedRoleNames = domainEntry.getJSONArray("delegatedRoleNames");

                        JSONObject domainRoles = new JSONObject();
                        domainRoles.put(domainName, delegatedRoleNames);
                        transformedArray.put(domainRoles);
                    }

                    transformedJson.put(delegationType, transformedArray);
                } else if (firstItem.has("name")) {
                    JSONArray transformedArray = new JSONArray();

                    for (int i = 0; i < delegations.length(); i++) {
                        JSONObject domainEntry = delegations.getJSONObject(i);
                        transformedArray.put(domainEntry.getString("name"));
                    }

                    transformedJson.put(delegationType, transformedArray);
                } else {
                    transformedJson.put(delegationType, delegations);
                }
            } else {
                transformedJson.put(delegationType, delegations);
            }
        }

        return transformedJson;
    }

    /**
     * Rebuilds the user's group-derived properties from stored group memberships, excluding
     * products the user does not yet hold, and lets isTechnicianOperationHandled decide whether
     * the synced product differs. The first AaaLogin row of userDataObject supplies the login name
     * and domain.
     */
    @Deprecated
    public static boolean handleGroupTechnicianSync(Long userId, Long productId, JSONArray roleDetails, JSONObject delegationDetails, DataObject userDataObject, boolean isUserExists) throws Exception {
        boolean isRemoved = false;
        Row userRow = userDataObject.getFirstRow("AaaLogin");
        ArrayList<Properties> userAssociatedGroups = getUserAssociatedGroupsFromDB((String) userRow.get("NAME"), (String) userRow.get("DOMAINNAME"));
        TechnicianProperties technicianProperties = getTechnicianProperties((String) userRow.get("NAME"), (String) userRow.get("DOMAINNAME"), userAssociatedGroups, userDataObject, false, false, true);
        JSONArray componentDetails = technicianProperties.getComponentDelegationDetails();
        isRemoved = isTechnicianOperationHandled(productId, roleDetails, delegationDetails, componentDetails, technicianProperties, isUserExists);

        return isRemoved;
    }

    /**
     * True when the given roles and delegations match the stored entry for productId in
     * oldComponentDetails. A missing entry gives false unless both the roles and the delegations
     * are null. Roles are compared only when the request has some, and delegations only when
     * given. Any exception gives false.
     */
    public static boolean areDelegationsAndRolesEqual(Long productId, JSONArray roleDetails, JSONObject delegationDetails, JSONArray oldComponentDetails) {
        boolean isEqual = true;
        try {
            // Stored PRODUCT_ID values are strings, so each one is read as text and parsed to a
            // Long before comparing with productId.
            JSONObject componentDetail = IntStream.range(0, oldComponentDetails.length()).mapToObj(oldComponentDetails::optJSONObject).filter(Objects::nonNull)
                    .filter(o -> productId.equals(Long.valueOf(String.valueOf(o.opt("PRODUCT_ID"))))).findFirst()
                    .orElse(null);

            if (componentDetail == null) {
                if (!(roleDetails == null && delegationDetails == null)) {
                    return false;
                }
            }

            assert componentDetail != null;
            JSONArray oldRolesJSON = CentralizedTechnicianGroupUtil.transformRolesJSON(componentDetail.getJSONObject("roles"));
            JSONObject oldDelegationsJSON = CentralizedTechnicianGroupUtil.transformDelegationJSON(componentDetail.getJSONObject("delegations"));

            // Check roles if present
            if (roleDetails != null && !roleDetails.isEmpty()) {
                isEqual = CentralizedTechnicianGroupUtil.areDelegationsOrRolesEqual(oldRolesJSON, roleDetails);
            }

            // Check delegations if present
            if (delegationDetails != null) {
                JSONObject productDelegations = TechnicianUtil.getProductDelegationDetails(productId);
                // For MULTI_LEVEL products, getComponentDelegationRoles fills in empty arrays for
                // every type. These are removed first, so {"OU":[],"GROUP":["X"]} compares as
                // {"GROUP":["X"]} against a request that lists only used types.
                if(productDelegations.optString("DELEGATION_TYPE").equals("MULTI_LEVEL")) {
                    oldDelegationsJSON.keySet().removeIf(k -> oldDelegationsJSON.optJSONArray(k) != null && oldDelegationsJSON.getJSONArray(k).isEmpty());
                }
                isEqual = isEqual && CentralizedTechnicianGroupUtil.areDelegationsOrRolesEqual(oldDelegationsJSON,delegationDetails);
            }
            return isEqual;
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception while checking synced delegation vs group delegation equality : ", exception);
            return false;
        }
    }

    /**
     * Searches componentDetails for productId, starting from the end. Null roles and null
     * delegations mark that entry OPERATION DELETE. A roles or delegations change removes the
     * entry. Either case, or an absent product, switches every technician to a non-group
     * OTHER_AUTHENTICATION technician and, when the user exists, pushes it to the parent product.
     * The return value is true in exactly those cases.
     */
    @Deprecated
    public static boolean isTechnicianOperationHandled(Long productId, JSONArray roleDetails, JSONObject delegationDetails, JSONArray componentDetails, TechnicianProperties technicianProperties, boolean isUserExists) throws Exception {
        boolean operationHandled = false;
        boolean isNewProduct = true;

        // Walking backwards means that removing the matched index cannot shift an entry that has
        // not been visited yet. The loop stops at the first match in any case.
        for (int index = componentDetails.length() - 1; index >= 0; index--) {
            JSONObject componentDetail = componentDetails.getJSONObject(index);
            if (componentDetail.optLong("PRODUCT_ID") == productId) {
                isNewProduct = false;
                // The DELETE entry stays in the array with its OPERATION changed, so it is still
                // sent on when the technician is re-added.
                if (roleDetails == null && delegationDetails == null) {
                    componentDetail.put("OPERATION", "DELETE");
                    operationHandled = true;
                } else {
                    if (roleDetails != null && roleDetails.length() > 0) {
                        JSONArray oldRolesJSON = CentralizedTechnicianGroupUtil.transformRolesJSON(componentDetail.getJSONObject("roles"));
                        if (!CentralizedTechnicianGroupUtil.areDelegationsOrRolesEqual(oldRolesJSON, roleDetails)) {
                            operationHandled = true;
                        }
                    }

                    if (delegationDetails != null) {
                        JSONObject oldDelegationsJSON = CentralizedTechnicianGroupUtil.transformDelegationJSON(componentDetail.getJSONObject("delegations"));
                        JSONObject productDelegations = TechnicianUtil.getProductDelegationDetails(productId);
                        if (productDelegations.optString("DELEGATION_TYPE").equals("MULTI_LEVEL")) {
                            oldDelegationsJSON.keySet().removeIf(k -> oldDelegationsJSON.optJSONArray(k) != null && oldDelegationsJSON.getJSONArray(k).isEmpty());
                        }
                        if (!CentralizedTechnicianGroupUtil.areDelegationsOrRolesEqual(oldDelegationsJSON, delegationDetails)) {
                            operationHandled = true;
                        }
                    }

                    if (operationHandled) {
                        componentDetails.remove(index);
                    }
                }
                break;
            }
        }

        if (operationHandled || isNewProduct) {
            for (TechnicianProperties.IndividualTechnicianProperties tech : technicianProperties.getTechnicianDetails()) {
                tech.setGroupTechnician(false);
            }
            technicianProperties.setAuthType("OTHER_AUTHENTICATION");
            if(isUserExists) {
                CentralisedTechnicianHandler.addCentralisedTechnicianToParentProduct(technicianProperties, new HashSet<>(), new JSONObject(), I18N.getInstance().getBundle(), false);
            }
        }
        return operationHandled || isNewProduct;
    }



    public static void resetDefaultGroupDO() {
        defaultGroupDo = null;
    }

    /**
     * Returns the GROUP_ID of the default group whose GROUP_NAME equals groupName. The default
     * groups are read once and served from the static cache until resetDefaultGroupDO. groupName
     * must match a cached default group, since the found row is used without a check.
     */
    public static Long getDefaultGroupID(String groupName) throws DataAccessException{

        if(defaultGroupDo == null) {
            defaultGroupDo = DBUtil.getDataObject("FwTechnicianGroupDetails", "IS_DEFAULT", true);
        }

        return (Long) defaultGroupDo.getRow("FwTechnicianGroupDetails", new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_NAME"), groupName, Criteria.EQUAL)).get("GROUP_ID");
    }


    public static JSONArray getTechnicianID(JSONArray groupID) throws DataAccessException {
        JSONArray technicianId = new JSONArray();
        // Each member's AaaUser row appears once in the DataObject, so a user in several listed
        // groups is returned once.
        DataObject dataObject = getTechnicianGroupMappingDo(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), com.calvodex.ads.fw.common.util.JSONUtil.toLongArray(groupID), Criteria.IN));
        Iterator iterator = dataObject.getRows("AaaUser");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            technicianId.put((Long) row.get("USER_ID"));
        }
        return technicianId;
    }

    /**
     * Distinct ids of the groups stored for the user, in no guaranteed order. The array is empty
     * when the user has no mapping.
     */
    public static Long[] getTechnicianGroupIds(Long userId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupVsUser"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("FwTechnicianGroupVsUser", "USER_ID"), userId, Criteria.EQUAL));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        Set<Long> groupIds = new HashSet<>();
        Iterator iterator = dataObject.getRows("FwTechnicianGroupVsUser");
        while(iterator.hasNext()){
            Row row = (Row) iterator.next();
            groupIds.add((Long) row.get("GROUP_ID"));
        }
        return groupIds.toArray(new Long[0]);
    }

    /**
     * Maps each listed group id to its GROUP_NAME, the domain name resolved from DOMAIN_ID, its
     * type name from TechnicianGroup.getGroupName and its GROUP_GUID. Ids with no stored group
     * have no entry.
     */
    public static Map<Long, Map<String, String>> getGroupDetails(JSONArray groupIds) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
        TechnicianGroup.addQueryDetails(selectQuery);
        selectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), JSONUtil.toLongArray(groupIds), Criteria.IN));

        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

        Map<Long, Map<String, String>> groupDetails = new HashMap<>();
        Iterator groupDetailIterator = dataObject.getRows("FwTechnicianGroupDetails");

        while(groupDetailIterator.hasNext()){
            Row row = (Row) groupDetailIterator.next();
            HashMap<String ,String> groupMap = new HashMap<>();
            groupMap.put("GROUP_NAME", (String) row.get("GROUP_NAME"));
            groupMap.put("domainName", ADSDomainHandler.getDomainName((Long) row.get("DOMAIN_ID")));
            groupMap.put("groupType", TechnicianGroup.getGroupName(dataObject, (Long) row.get("GROUP_ID")));
            groupMap.put("GROUP_GUID", (String) row.get("GROUP_GUID"));
            groupDetails.put((Long) row.get("GROUP_ID"), groupMap);
        }

        return groupDetails;
    }

    public static void updateTechnicianComponentDetails(TechnicianProperties technicianProperties, TechnicianProperties.IndividualTechnicianProperties technician) throws Exception{
    }

    /**
     * Deletes the user's group memberships, then the group links of every per-product technician
     * the user owns, and then drops the membership cache entry so that isGroupTechnician reads the
     * database again. The ADSTechnicianVsProducts rows themselves are kept; only their links to
     * groups are removed.
     */
    public static void removeGroupTechnicianEntries(TechnicianProperties.IndividualTechnicianProperties technician) throws Exception {
        Long userId = technician.getUserID();

        // 1. Remove from FwTechnicianGroupVsUser
        DeleteQuery deleteUserQuery = new DeleteQueryImpl("FwTechnicianGroupVsUser");
        deleteUserQuery.setCriteria(new Criteria(
                Column.getColumn("FwTechnicianGroupVsUser", "USER_ID"), userId, Criteria.EQUAL));
        CommonUtil.getPersistenceLite().delete(deleteUserQuery);

        // 2. Get the user's technician IDs from ADSTechnicianVsProducts
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSTechnicianVsProducts"));
        // Only TECHNICIAN_ID is needed, because it is the key that FwTechnicianGroupVsTechnician
        // rows refer to.
        selectQuery.setCriteria(new Criteria(
                Column.getColumn("ADSTechnicianVsProducts", "USER_ID"), userId, Criteria.EQUAL));
        selectQuery.addSelectColumn(Column.getColumn("ADSTechnicianVsProducts", "TECHNICIAN_ID"));

        DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
        Iterator<Row> technicianRows = dataObject.getRows("ADSTechnicianVsProducts");

        List<Long> technicianIds = new ArrayList<>();

        while (technicianRows.hasNext()) {
            Row row = technicianRows.next();
            Long technicianId = (Long) row.get("TECHNICIAN_ID");
            // Null ids are skipped and duplicates are dropped, so the IN list below stays small
            // and valid.
            if (technicianId != null && !technicianIds.contains(technicianId)) {
                technicianIds.add(technicianId);
            }
        }

        // With no technician ids, the second delete is skipped rather than run with an empty IN
        // list.
        if (!technicianIds.isEmpty()) {
            // 3. Delete from FwTechnicianGroupVsTechnician where TECHNICIAN_ID is in collected list
            DeleteQuery deleteTechnicianQuery = new DeleteQueryImpl("FwTechnicianGroupVsTechnician");
            deleteTechnicianQuery.setCriteria(new Criteria(
                    Column.getColumn("FwTechnicianGroupVsTechnician", "TECHNICIAN_ID"),technicianIds.toArray(), Criteria.IN));

            CommonUtil.getPersistenceLite().delete(deleteTechnicianQuery);
        }
        removeFromGroupTechnicianCache(userId);

        logger.log(Level.INFO, "Removed group technician entries for userId: {0}, technicianIds: {1}", new Object[]{userId, technicianIds});
    }

    /**
     * True when the current request's user is stored as a member of at least one of the given
     * groups.
     */
    public static boolean isLoggedInGroup(Long[] groupIds) {
        Criteria criteria = new Criteria(Column.getColumn("FwTechnicianGroupVsUser", "GROUP_ID"), groupIds, Criteria.IN);
        criteria = criteria.and(new Criteria(Column.getColumn("FwTechnicianGroupVsUser", "USER_ID"), UserHandler.getUserId(), Criteria.EQUAL));
        return DBUtil.getCount("FwTechnicianGroupVsUser", criteria) > 0;
    }

    /**
     * Lists every delegation offered for the product, grouped by type name as {type: [{name,
     * id}]}. Here id is a Long, whereas getComponentDelegationRoles stores ids as strings. A type
     * gets a key only when it has a delegation linked to the product, because the product criteria
     * sits on the last joined table.
     */
    public static JSONObject getComponentDelegationDetail(Long productId) throws DataAccessException {

        JSONObject delegations = new JSONObject();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSDelegationTypes"));
        selectQuery.addJoin(new Join("ADSDelegationTypes", "ADSTechnicianDelegations", new String[]{"DELEGATION_TYPE_ID"}, new String[]{"DELEGATION_TYPE_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ADSTechnicianDelegations", "ADSTechnicianDelegationVsProducts", new String[]{"DELEGATION_ID"},  new String[]{"DELEGATION_ID"}, Join.LEFT_JOIN));

        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSTechnicianDelegationVsProducts", "PRODUCT_ID"), productId, Criteria.EQUAL));
        selectQuery.addSelectColumn(Column.getColumn(null,  "*"));

        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        Iterator iterator = dataObject.getRows("ADSDelegationTypes");
        while(iterator.hasNext()){
            Row row = (Row) iterator.next();
            JSONArray delegationDetais = new JSONArray();
            delegations.put((String) row.get("DELEGATION_TYPE"), delegationDetais);
            // Uses the join link from the type row to pick only that type's delegation rows.
            Iterator delIterator = dataObject.getRows("ADSTechnicianDelegations", row);
            while (delIterator.hasNext()){
                Row delRow = (Row) delIterator.next();
                JSONObject delegation = new JSONObject();
                delegation.put("name", (String) delRow.get("DELEGATION_ENTRY"));
                delegation.put("id", (Long) delRow.get("DELEGATION_ID"));
                delegationDetais.put(delegation);
            }
        }

        return delegations;

    }

    /**
     * Records per technician which product operations failed and must be retried, merging them
     * into the FWTechnicianFailureStatus row. The work runs on CompletableFuture's default
     * executor, so the method returns at once and its errors are only logged. With a null action,
     * pending retries are stored as full product delegation entries; otherwise they are stored as
     * {productId: action} objects.
     */
    public static void updateGroupTechnicianFailureResponse(JSONObject componentResponse, TechnicianProperties technicianProperties, HashMap<String, HashSet> usernameVsProductSet, ADSResourceBundle adsResourceBundle, String action, boolean isGroupUser) {

        Runnable task = new Runnable() {
            @Override
            public void run() {

                synchronized (TECHNICIAN_FAILURE_UPDATE_LOCK) {
                    try {
                        JSONArray componentDelegations = technicianProperties.getComponentDelegationDetails();
                        JSONArray technicianJSONArray = technicianProperties.getTechnicianDetailsInJSON();
                        JSONArray userList = new JSONArray();

                        // Collects the login names from each technician entry's userList into one
                        // flat list, so each name gets its own status object.
                        for (int i = 0; i < technicianJSONArray.length(); i++) {
                            JSONObject technicianJSONObject = technicianJSONArray.optJSONObject(i, new JSONObject());
                            JSONArray userObjectArray = technicianJSONObject.optJSONArray("userList", new JSONArray());
                            for (Object userName : userObjectArray) {
                                userList.put(userName.toString());
                            }
                        }

                        JSONObject finalObject = new JSONObject();

                        String userName = "";

                        for (int j = 0; j < userList.length(); j++) {
                            Iterator<String> productIterator = componentResponse.keys();
                            JSONObject productDataObject = new JSONObject();

                            JSONArray delegationsToRetry = new JSONArray();
                            JSONArray actionsToRetry = new JSONArray();
                            JSONArray succeededProducts = new JSONArray();

                            while (productIterator.hasNext()) {
                                String productName = productIterator.next();

                                // A retry item is added for every product in the response whether
                                // it failed or not. Items for products that succeeded are removed
                                // again in the merge below.
                                if (action == null) {
                                    Optional.ofNullable(CommonUtil.getProductId(productName))
                                            .map(Object::toString)
                                            .flatMap(productId -> IntStream.range(0, componentDelegations.length())
                                                    .mapToObj(componentDelegations::getJSONObject)
                                                    .filter(obj -> productId.equals(obj.optString("PRODUCT_ID")))
                                                    .findFirst()
                                            )
                                            .ifPresent(obj -> delegationsToRetry.put(obj));
                                } else {
                                    JSONObject actionObj = new JSONObject();
                                    actionObj.put(Objects.requireNonNull(com.calvodex.ads.fw.common.util.CommonUtil.getProductId(productName)).toString(), action);
                                    actionsToRetry.put(actionObj);
                                }

                                JSONObject productResponse = componentResponse
                                        .getJSONObject(productName)
                                        .getJSONObject("RESPONSE");

                                // Only products whose response STATUS is not SUCCESS get an error
                                // message. Successful products are listed in succeededProducts so
                                // that their pending retries can be dropped.
                                if (!productResponse.optString("STATUS").equals("SUCCESS")) {

                                    if (productResponse.has("MESSAGE") && productResponse.optJSONArray("MESSAGE") != null) {

                                        JSONArray ErrorMessageJSON = productResponse.optJSONArray("MESSAGE");

                                        for (int k = 0; k < ErrorMessageJSON.length(); k++) {
                                            JSONObject messageJSONObject = new JSONObject();
                                            JSONObject errorJSON = ErrorMessageJSON.getJSONObject(k);

                                            // message array contains user errors. they are stored in JSON object.
                                            JSONArray userErrorMessageArray = errorJSON.optJSONArray("MESSAGE");
                                            // Takes the first user error meant for this login,
                                            // matched case-insensitively. A single "All Selected"
                                            // error also matches when usernameVsProductSet lists
                                            // this product under that key.
                                            for (int i = 0; i < userErrorMessageArray.length(); i++) {
                                                JSONObject userJSON = userErrorMessageArray.getJSONObject(i);
                                                userName = userJSON.optString("userName");
                                                // use the first error meant for the current user

                                                if (userName.equalsIgnoreCase(userList.get(j).toString())
                                                        || (userErrorMessageArray.length() == 1 && userName.equals("All Selected") && usernameVsProductSet.containsKey(userName) && usernameVsProductSet.get(userName).contains(com.calvodex.ads.fw.common.util.CommonUtil.getProductId(productName)))) {
                                                    // The error code defaults to HDT003. A message that
                                                    // is missing, empty or equal to its code is resolved
                                                    // from the code, and HDT003's message is the final
                                                    // fallback.
                                                    String errorCode = userJSON.optString("ERROR_CODE", "HDT003");
                                                    String errorMessage = userJSON.optString("MESSAGE", null);

                                                    messageJSONObject.put("ERROR_CODE", errorCode);
                                                    if (errorCode.equals(errorMessage) || errorMessage == null || errorMessage.isEmpty()) {
                                                        errorMessage = TechnicianUtil.getErrorMessage(errorCode, errorMessage, adsResourceBundle);
                                                    }
                                                    if (errorMessage == null || errorMessage.isEmpty()) {
                                                        errorMessage = TechnicianUtil.getErrorMessage("HDT003", null, adsResourceBundle);
                                                    }
                                                    messageJSONObject.put("MESSAGE", errorMessage);
                                                    productDataObject.put(productName, messageJSONObject);
                                                    break;
                                                }
                                            }
                                        }


                                    } else {
                                        String errorCode = productResponse.optString("ERROR_CODE", "HDT003");
                                        String errorMessage = productResponse.optString("MESSAGE", null);
                                        errorMessage = TechnicianUtil.getErrorMessage(errorCode, errorMessage, adsResourceBundle);
                                        if (errorMessage == null || errorMessage.isEmpty()) {
                                            errorMessage = TechnicianUtil.getErrorMessage("HDT003", null, adsResourceBundle);
                                        }
                                        // An empty response from a product that is not running is
                                        // reported with the connection-error text instead of a
                                        // code message.
                                        if (productResponse.isEmpty() && !JumpToHandler.isProductRunning(CommonUtil.getProductId(productName))) {
                                            errorMessage = adsResourceBundle.getString("ads.centralised_technician.connection_error");
                                        }

                                        JSONObject errorJSONObject = new JSONObject();
                                        errorJSONObject.put("MESSAGE", errorMessage);

                                        productDataObject.put(productName, errorJSONObject);
                                    }
                                } else {
                                    succeededProducts.put(productName);
                                }
                            }

                            JSONObject responseObject = new JSONObject();
                            responseObject.put("COMPONENT_RESPONSE", productDataObject);
                            responseObject.put("productDelegations", delegationsToRetry);
                            responseObject.put("succeededProducts", succeededProducts);
                            responseObject.put("productActions", actionsToRetry);
                            // USER_ID records who triggered the operation: the request user, or
                            // the default admin user when no request user is available.
                            responseObject.put("USER_ID", (UserHandler.getUserId() == null)? TechnicianUtil.getDefaultAdminuserId() : UserHandler.getUserId());

                            finalObject.put((String) userList.get(j), responseObject);
                        }

                        for (int i = 0; i < userList.length(); i++) {
                            String technicianName = userList.get(i).toString();

                            try {
                                JSONObject statusObject = finalObject.optJSONObject(technicianName); // this contains latest response
                                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FWTechnicianFailureStatus"));
                                selectQuery.addJoin(new Join("FWTechnicianFailureStatus", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
                                selectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));

                                selectQuery.addSelectColumn(Column.getColumn("AaaUser", "*"));
                                selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
                                selectQuery.addSelectColumn(Column.getColumn("FWTechnicianFailureStatus", "*"));

                                // The failure row is found by login name alone, joined through
                                // AaaLogin to AaaUser.
                                selectQuery.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), technicianName, Criteria.EQUAL));

                                DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
                                DataObject userDataObject = CommonUtil.getPersistenceLite().get("AaaUser", new Criteria(Column.getColumn("AaaLogin", "NAME"), technicianName, Criteria.EQUAL));

                                if (userDataObject == null) {
                                    throw new Exception(technicianName + " does not exist");
                                }

                                Row userRow = userDataObject.getFirstRow("AaaUser");
                                Long userId = (Long) userRow.get("USER_ID");

                                JSONObject componentResponseFromReq = statusObject.optJSONObject("COMPONENT_RESPONSE", new JSONObject());
                                JSONArray productDelegationsFromReq = statusObject.optJSONArray("productDelegations", new JSONArray());
                                JSONArray actionObjectFromReq = statusObject.optJSONArray("productActions", new JSONArray());
                                JSONArray succeededProducts = statusObject.optJSONArray("succeededProducts", new JSONArray());

                                // The user's existing failure row, if any, selected through its
                                // link to the user row.
                                Row failureStatusRow = dataObject.getRow("FWTechnicianFailureStatus", userRow);

                                boolean isNew = false;
                                boolean deleteRow = false;
                                boolean preventUpdate = false;

                                if (failureStatusRow != null) {
                                    JSONObject statusFromDB = new JSONObject((String) failureStatusRow.get("STATUS"));
                                    JSONObject componentResponseFromDB = statusFromDB.optJSONObject("COMPONENT_RESPONSE", new JSONObject());
                                    JSONArray productDelegationsFromDB = statusFromDB.optJSONArray("productDelegations", new JSONArray());
                                    JSONArray actionObjectFromDB = statusFromDB.optJSONArray("productActions", new JSONArray());

                                    // merge latest responses and drop succeeded products
                                    componentResponseFromReq.keySet().forEach(k -> componentResponseFromDB.put(k, componentResponseFromReq.get(k)));
                                    // Products that succeeded now are removed from the stored
                                    // error responses, even when an earlier run stored an error
                                    // for them.
                                    succeededProducts.forEach(p -> componentResponseFromDB.remove((String) p));

                                    // New action objects replace stored ones with the same
                                    // product-id key, and others are appended. Example: stored
                                    // [{"3":"ADD"}] with a new DELETE for products 3 and 4 gives
                                    // [{"3":"DELETE"},{"4":"DELETE"}], and if product 3 succeeded
                                    // the step below leaves [{"4":"DELETE"}].
                                    actionObjectFromReq.forEach(obj -> {
                                        JSONObject newObj = (JSONObject) obj;
                                        String productId = newObj.keys().next();

                                        OptionalInt match = IntStream.range(0, actionObjectFromDB.length())
                                                .filter(index -> {
                                                    JSONObject existingObj = actionObjectFromDB.getJSONObject(index);
                                                    String existingProductId = existingObj.keys().next();
                                                    return existingProductId.equals(productId);
                                                })
                                                .findFirst();

                                        if (match.isPresent()) {
                                            actionObjectFromDB.put(match.getAsInt(), newObj);
                                        } else {
                                            actionObjectFromDB.put(newObj);
                                        }
                                    });

                                    // Delegation entries are merged the same way, keyed by their
                                    // PRODUCT_ID.
                                    productDelegationsFromReq.forEach(productDelegation -> {
                                        JSONObject newObj = (JSONObject) productDelegation;
                                        String productId = String.valueOf(newObj.get("PRODUCT_ID"));

                                        OptionalInt match = IntStream.range(0, productDelegationsFromDB.length())
                                                .filter(index -> String.valueOf(productDelegationsFromDB.getJSONObject(index).get("PRODUCT_ID")).equals(productId))
                                                .findFirst();

                                        if (match.isPresent()) {
                                            productDelegationsFromDB.put(match.getAsInt(), newObj);
                                        } else {
                                            productDelegationsFromDB.put(newObj);
                                        }
                                    });


                                    if (action == null) {
                                        // remove succeeded products
                                        succeededProducts.forEach(productNameObj -> {
                                            // Only the first delegation entry matching each
                                            // succeeded product is removed.
                                            String productId = String.valueOf((CommonUtil.getProductId((String) productNameObj)));
                                            IntStream.range(0, productDelegationsFromDB.length())
                                                    .filter(index -> String.valueOf(productDelegationsFromDB.getJSONObject(index).get("PRODUCT_ID")).equals(productId))
                                                    .findFirst()
                                                    .ifPresent(index -> productDelegationsFromDB.remove(index));
                                        });
                                    } else {
                                        for (int index = actionObjectFromDB.length() - 1; index >= 0; index--) {
                                            JSONObject obj = actionObjectFromDB.getJSONObject(index);
                                            String keyInObj = obj.keys().next();

                                            boolean matchFound = IntStream.range(0, succeededProducts.length())
                                                    .anyMatch(j -> keyInObj.equals(String.valueOf((CommonUtil.getProductId((String) succeededProducts.getString(j))))));

                                            if (matchFound) {
                                                actionObjectFromDB.remove(index);
                                            }
                                        }
                                    }

                                    // With nothing left to retry, the stored row is deleted and no
                                    // update follows.
                                    if (productDelegationsFromDB.isEmpty() && actionObjectFromDB.isEmpty()) {
                                        deleteRow = true;
                                        preventUpdate = true;
                                    }

                                    statusObject.put("COMPONENT_RESPONSE", componentResponseFromDB);
                                    statusObject.put("productDelegations", productDelegationsFromDB);
                                    statusObject.put("productActions", actionObjectFromDB);

                                } else {
                                    // With no stored row, the request's own lists are pruned of
                                    // succeeded products. If nothing remains, nothing is written.
                                    failureStatusRow = new Row("FWTechnicianFailureStatus");
                                    isNew = true;
                                    if (action == null) {
                                        succeededProducts.forEach(productNameObj -> {
                                            String productId = String.valueOf((CommonUtil.getProductId((String) productNameObj)));
                                            IntStream.range(0, productDelegationsFromReq.length())
                                                    .filter(index -> String.valueOf(productDelegationsFromReq.getJSONObject(index).get("PRODUCT_ID")).equals(productId))
                                                    .findFirst()
                                                    .ifPresent(index -> productDelegationsFromReq.remove(index));
                                        });
                                    } else {
                                        for (int index = actionObjectFromReq.length() - 1; index >= 0; index--) {
                                            JSONObject obj = actionObjectFromReq.getJSONObject(index);
                                            String keyInObj = obj.keys().next();

                                            boolean matchFound = IntStream.range(0, succeededProducts.length())
                                                    .anyMatch(j -> keyInObj.equals(String.valueOf((CommonUtil.getProductId((String) succeededProducts.getString(j))))));

                                            if (matchFound) {
                                                actionObjectFromReq.remove(index);
                                            }
                                        }
                                    }

                                    if (productDelegationsFromReq.isEmpty() && actionObjectFromReq.isEmpty()) {
                                        preventUpdate = true;
                                    }
                                    statusObject.put("productDelegations", productDelegationsFromReq);
                                    statusObject.put("productActions", actionObjectFromReq);
                                }

                                // The succeededProducts list matters only for this merge, so it is
                                // not stored.
                                statusObject.remove("succeededProducts");

                                failureStatusRow.set("USER_ID", userId);
                                failureStatusRow.set("STATUS", statusObject);

                                if (deleteRow) {
                                    CommonUtil.getPersistenceLite().delete(failureStatusRow);
                                }

                                if (preventUpdate) {
                                    continue;
                                }

                                // A new row is added only for group users. For other users with no
                                // stored row, the update below receives the query result
                                // unchanged.
                                if (isGroupUser || !isNew) {
                                    if (isNew) {
                                        dataObject = new WritableDataObject();
                                        dataObject.addRow(failureStatusRow);
                                    } else {
                                        dataObject.updateRow(failureStatusRow);
                                    }
                                }
                                CommonUtil.getPersistenceLite().update(dataObject);
                            } catch (Exception exception) {
                                logger.log(Level.SEVERE, "Exception occurred while updating response in technician status table for user", new Object[]{technicianName});
                                logger.log(Level.SEVERE, "Exception : ", exception);
                            }
                        }
                    } catch (Exception exception) {
                        logger.log(Level.SEVERE, "Exception occurred while updating response in technician status table", exception);
                    }
                }
            }
        };
        CompletableFuture.runAsync(task);
    }
    /**
     * Builds the technician's combined properties from the given group data. The same
     * TechnicianProperties is passed first to getParentDelegationDetails and then to
     * getComponentDelegationRoles, so product-to-group records from the first call guide what the
     * second skips. These records are then copied onto the new instance, which this method
     * returns.
     */
    public static TechnicianProperties getTechnicianProperties(String userName, String domainName, ArrayList<Properties> userAssociatedGroups,
                                                               DataObject dataObject, boolean excludeDisabledMappings, boolean excludeNewMappings, boolean excludeNewProducts) throws Exception {

        TechnicianProperties technicianProperties = new TechnicianProperties();
        HashMap<String, HashMap> roleDelegationDetails = CentralizedTechnicianGroupUtil.getParentDelegationDetails(userAssociatedGroups, dataObject, CommonUtil.getUserId(userName, domainName), excludeDisabledMappings, excludeNewMappings, excludeNewProducts, technicianProperties);
        ArrayList<String> groupGUIDs = userAssociatedGroups.stream()
                .map(group -> (String) group.get("OBJECT_GUID"))
                .collect(Collectors.toCollection(ArrayList::new));
        JSONArray componentDetails = getComponentDelegationRoles(dataObject, CommonUtil.getUserId(userName, domainName), excludeDisabledMappings, excludeNewMappings, excludeNewProducts, technicianProperties);

        Set<Long> roles = new HashSet<>();
        Set<Long> delegation = new HashSet<>();
        // Merges roles and delegations group by group in priority order. When the current product
        // does not allow multiple roles, groups after the first that contributes roles are
        // ignored. Groups with no entry in roleDelegationDetails, because they were filtered out
        // earlier, add nothing.
        for (Properties technicianGroup : userAssociatedGroups) {
            if (!roles.isEmpty() && !TechnicianUtil.getProductDelegationDetails(com.calvodex.ads.fw.common.util.CommonUtil.getProductId()).getBoolean("IS_MULTI_ROLE_SELECTION")) {
                continue;
            }

            String objectGuid = technicianGroup.getProperty("OBJECT_GUID");
            Optional.ofNullable(roleDelegationDetails.get(objectGuid))
                    .ifPresent(details -> {
                        Optional.ofNullable(details.get("ROLES"))
                                .filter(Set.class::isInstance)
                                .map(set -> (Set<Long>) set)
                                .ifPresent(roles::addAll);
                        Optional.ofNullable(details.get("DELEGATION"))
                                .filter(Set.class::isInstance)
                                .map(set -> (Set<Long>) set)
                                .ifPresent(delegation::addAll);
                    });
        }

        TechnicianProperties newTechnician = new TechnicianProperties(userName, domainName, roles, delegation, componentDetails);

        newTechnician.setProductVsGroupId(technicianProperties.getProductVsGroupId());

        // Group technician ids are set only when the user has groups. Each individual technician's
        // group flag is then copied from the combined result.
        if(!userAssociatedGroups.isEmpty()) {
            newTechnician.setGroupTechnicianId(userAssociatedGroups);
        }

        for (TechnicianProperties.IndividualTechnicianProperties tech : newTechnician.getTechnicianDetails()) {
            tech.setGroupTechnician(newTechnician.isGroupTechnician());
        }
        return newTechnician;
    }


    /**
     * Loads the complete data of the listed groups by GUID, then builds the properties from it
     * with the other overload.
     */
    public static TechnicianProperties getTechnicianProperties(String userName, String domainName, ArrayList<Properties> userAssociatedGroups, boolean excludeDisabledMappings, boolean excludeNewMappings, boolean excludeNewProducts) throws Exception {
        ArrayList<String> groupGUIDs = userAssociatedGroups.stream()
                .map(group -> (String) group.get("OBJECT_GUID"))
                .collect(Collectors.toCollection(ArrayList::new));
        DataObject dataObject = CentralizedTechnicianGroupUtil.getTechnicianGroupCompleteDo(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_GUID"), groupGUIDs.toArray(), Criteria.IN));
        return getTechnicianProperties(userName, domainName, userAssociatedGroups, dataObject, excludeDisabledMappings, excludeNewMappings, excludeNewProducts);
    }

    /**
     * Two nulls, or the same set, are equal. A single null is not equal to anything. Otherwise the
     * sets are compared by content.
     */
    public static boolean areGroupListsEqual(Set<Long> groupIdList1, Set<Long> groupIdList2) {
        if (groupIdList1 == groupIdList2) {
            return true;
        }
        if (groupIdList1 == null || groupIdList2 == null) {
            return false;
        }
        return Objects.equals(groupIdList1, groupIdList2);
    }

    /**
     * Equal when the productId entries of the old and new component details match (a missing entry
     * compares as an empty object) and both record the same group-id set for the product. Any
     * exception, such as an entry that is not a JSON object, gives false.
     */
    public static boolean areGroupTechnicianDelegationsEqual(Long productId, TechnicianProperties oldTechnicianProperties, TechnicianProperties newTechnicianProperties) {
        try {
            return areDelegationsOrRolesEqual(IntStream.range(0, oldTechnicianProperties.getComponentDelegationDetails().length())
                            .mapToObj(oldTechnicianProperties.getComponentDelegationDetails()::getJSONObject)
                            .filter(o -> String.valueOf(productId).equals(String.valueOf(o.opt("PRODUCT_ID"))))
                            .findFirst()
                            .orElse(new JSONObject()),
                    IntStream.range(0, newTechnicianProperties.getComponentDelegationDetails().length())
                            .mapToObj(newTechnicianProperties.getComponentDelegationDetails()::getJSONObject)
                            .filter(o -> String.valueOf(productId).equals(String.valueOf(o.opt("PRODUCT_ID"))))
                            .findFirst()
                            .orElse(new JSONObject()))
                    && CentralizedTechnicianGroupUtil.areGroupListsEqual((Set) oldTechnicianProperties.getProductVsGroupId().get(productId), (Set) newTechnicianProperties.getProductVsGroupId().get(productId));
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Loads the groups selected by the criteria that TechnicianGroup.addCriteriaDetails builds
     * from an optional domain filter, together with their members. A null domainId applies no
     * domain filter. Failures are logged and give an empty DataObject, so callers see no groups
     * rather than an error.
     */
    public static DataObject getDeletedTechnicianGroups(Long domainId, boolean isToProcess) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
            selectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsUser", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("FwTechnicianGroupVsUser", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            TechnicianGroup.addQueryDetails(selectQuery);
            Criteria criteria = null;
            if(domainId != null) {
                criteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "DOMAIN_ID"), domainId, Criteria.EQUAL);
            }
            selectQuery.setCriteria(TechnicianGroup.addCriteriaDetails(criteria, true));
            DBUtil.addAllTableColumnToQuery(selectQuery);
            return CommonUtil.getPersistenceLite().get(selectQuery);
        }catch (Exception exception){
            logger.log(Level.SEVERE, "Exception at getDeletedTechnicianGroupsToProcess", exception);
            return new WritableDataObject();
        }
    }

    /**
     * True when any of the given ids is among the groups returned by getDeletedTechnicianGroups
     * across all domains. Failures are logged and give false.
     */
    public static boolean isDeletedGroup(Long[] groupIds){
        try {
            DataObject dataObject = getDeletedTechnicianGroups(null, false);
            if (!dataObject.isEmpty()) {
                List<Long> groupIdList = Arrays.stream(groupIds).collect(Collectors.toList());
                Iterator iterator = dataObject.getRows("FwTechnicianGroupDetails");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    if(groupIdList.contains((Long) row.get("GROUP_ID"))){
                        return true;
                    }
                }
            }
        }catch (Exception exception){
            logger.log(Level.SEVERE, "Exception at isDeletedGroup", exception);
        }
        return false;
    }
}
