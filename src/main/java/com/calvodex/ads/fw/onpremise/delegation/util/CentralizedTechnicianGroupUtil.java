/*
 * Builds and runs persistence queries over technician groups and their product, role, delegation
 * and member-user mappings, and turns the rows into the maps, JSON arrays and TechnicianProperties
 * objects the delegation code works with. Query builders assemble join graphs rooted at
 * FwTechnicianGroupDetails or AaaUser. Fetch methods let the group-type handler and the lazily
 * created delegation implementation add joins before columns are selected.
 * addOrUpdateTechnicianGroup writes group, role and delegation rows in one DataObject, while
 * getParentDelegationDetails and getComponentDelegationRoles read fetched groups into per-group
 * sets and per-product JSON. Static fields cache the delegation implementation, members of
 * non-default groups and default-group rows, the last two until their reset methods run.
 */
package com.calvodex.ads.fw.onpremise.delegation.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianGroupHandler;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianHandler;
import com.calvodex.ads.fw.onpremise.delegation.GroupTechnicianProperties;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianGroupDelegationInterface;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianProperties;
import com.calvodex.ads.fw.onpremise.delegation.group.TechnicianGroup;
import com.calvodex.ads.fw.onpremise.delegation.group.TechnicianGroupInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.ArrayList;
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

/**
 * All members are static, so the cached fields below are shared by every caller in the JVM, and
 * nothing in the class synchronizes access to them.
 */
public class CentralizedTechnicianGroupUtil {
    private static Logger logger = Logger.getLogger(CentralizedTechnicianGroupUtil.class.getName());

    /**
     * Holds the implementation that ObjectFactory returns for the key
     * TECHNICIAN_GROUP_DELEGATION_IMPL. Fetch methods let it add its joins to group queries, and
     * addOrUpdateTechnicianGroup and getParentDelegationDetails use it to write and read a group's
     * delegation ids. The field is read only through getTechnicianGroupDelegationImpl, which fills
     * it on first use.
     */
    private static TechnicianGroupDelegationInterface technicianGroupDelegationInterface = null;

    /**
     * Cache of the USER_IDs that belong to groups whose IS_DEFAULT is false. Null means not
     * loaded. isGroupTechnician fills it, removeGroupTechnicianFromCache evicts single users, and
     * resetGroupTechnicianList sets it back to null so the next check reloads it from the
     * database.
     */
    private static Set<Long> groupTechniciansUserList = null;

    /**
     * Cache of the FwTechnicianGroupDetails rows whose IS_DEFAULT is true. getDefaultGroupID loads
     * it in one query and then searches it by GROUP_NAME in memory. It stays loaded until
     * resetDefaultGroupDO clears it, so default groups created or renamed after the first lookup
     * are not seen before a reset.
     */
    private static DataObject defaultGroupDo = null;

    /**
     * The fetch methods that add delegation joins, and addOrUpdateTechnicianGroup, go through this
     * getter, so whichever runs first in the process performs the factory lookup. A factory
     * failure propagates as the declared Exception and leaves the field null, so the next call
     * tries the lookup again.
     */
    public static TechnicianGroupDelegationInterface getTechnicianGroupDelegationImpl() throws Exception {
        // Lazy initialisation without synchronisation; concurrent first calls may each ask the
        // factory, and the last one assigned wins.
        if (technicianGroupDelegationInterface == null) {
            technicianGroupDelegationInterface = (TechnicianGroupDelegationInterface) ObjectFactory.getInstance().getImpl("TECHNICIAN_GROUP_DELEGATION_IMPL");
        }
        return technicianGroupDelegationInterface;
    }

    /**
     * Builds the full group graph without running it. Group details are joined to component roles,
     * member users, products and ADS roles, and delegation, technician and delegation-role rows
     * hang off each group-product row. No select columns, criteria or sort are added here: callers
     * add the handler joins, then DBUtil.addAllTableColumnToQuery, their own criteria and a
     * PRIORITY_ID sort.
     */
    private static SelectQuery getTechnicianGroupCompleteSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
        selectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsComponentRoles", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
        selectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsUser", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
        selectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsProducts", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
        // Delegations and technician mappings join on TECHNICIANGROUP_ID of the group-product row,
        // not on GROUP_ID. Each product a group covers therefore carries its own delegation and
        // technician rows, which is why getComponentDelegationRoles walks delegations per
        // group-product row.
        selectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupVsDelegation", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, 1));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupVsTechnician", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, 1));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsComponentRoles", "ADSComponentRoles", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, 1));
        selectQuery.addJoin(new Join("ADSComponentRoles", "ADSComponentRolesVsProducts", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, 1));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsDelegation", "ADSTechnicianDelegations", new String[]{"DELEGATION_ID"}, new String[]{"DELEGATION_ID"}, 1));
        // FwTechnicianGroupDelegationVsRole links a group delegation row to a role mapping through
        // TECHNICIANGROUP_VS_DELEGATION. Its TECHNICIANGROUP_VS_ROLE value is what roleVsIdMap in
        // getComponentDelegationRoles later turns into a component role id.
        selectQuery.addJoin(new Join("FwTechnicianGroupVsDelegation", "FwTechnicianGroupDelegationVsRole", new String[]{"TECHNICIANGROUP_VS_DELEGATION"}, new String[]{"TECHNICIANGROUP_VS_DELEGATION"}, 1));
        selectQuery.addJoin(new Join("ADSTechnicianDelegations", "ADSDelegationTypes", new String[]{"DELEGATION_TYPE_ID"}, new String[]{"DELEGATION_TYPE_ID"}, 1));
        selectQuery.addJoin(new Join("ADSTechnicianDelegations", "ADSTechnicianDelegationVsProducts", new String[]{"DELEGATION_ID"}, new String[]{"DELEGATION_ID"}, 1));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsUser", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
        selectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsADSRoles", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsADSRoles", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1));
        return selectQuery;
    }

    /**
     * Runs a narrower graph than the complete query, selecting every column. It joins the group to
     * member users with their AaaLogin rows, and to products with their technician mappings. No
     * handler hooks run, so type-specific tables are absent. getTechnicianDetails reads AaaLogin
     * rows from the result and getTechnicianID reads AaaUser rows.
     */
    private static DataObject getTechnicianGroupMappingDo(Criteria criteria) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
        selectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsComponentRoles", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
        selectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsUser", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
        selectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsProducts", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupVsTechnician", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, 1));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsUser", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        selectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.setCriteria(criteria);
        return CommonUtil.getPersistence().get(selectQuery);
    }

    /**
     * Builds, without running, the group half of a group view. It covers group details, component
     * roles with their products, per-product technicians and delegations, delegation types, ADS
     * roles and each product's delegation settings. Unlike the complete query it lists explicit
     * columns, so only these values are loaded.
     */
    public static SelectQuery getGroupViewTechnicianTableModelGroupDetailsSelectQuery() {
        SelectQuery groupSelectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsComponentRoles", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsProducts", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupVsTechnician", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, 1));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsADSRoles", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsADSRoles", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupVsDelegation", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, 1));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsComponentRoles", "ADSComponentRoles", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, 1));
        groupSelectQuery.addJoin(new Join("ADSComponentRoles", "ADSComponentRolesVsProducts", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, 1));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsDelegation", "ADSTechnicianDelegations", new String[]{"DELEGATION_ID"}, new String[]{"DELEGATION_ID"}, 1));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsDelegation", "FwTechnicianGroupDelegationVsRole", new String[]{"TECHNICIANGROUP_VS_DELEGATION"}, new String[]{"TECHNICIANGROUP_VS_DELEGATION"}, 1));
        groupSelectQuery.addJoin(new Join("ADSTechnicianDelegations", "ADSDelegationTypes", new String[]{"DELEGATION_TYPE_ID"}, new String[]{"DELEGATION_TYPE_ID"}, 1));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
        groupSelectQuery.addJoin(new Join("ADSProducts", "ADSProductDelegationDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
        // Several joined tables share column names such as GROUP_ID, PRODUCT_ID, COMPONENT_ROLE_ID
        // and DELEGATION_TYPE_ID, so many columns get an alias. Code that reads this query's
        // result by column name has to use these exact aliases rather than the plain names.
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID", "TECHNICIAN_GROUP_DETAILS_ID"));
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "GROUP_NAME", "FWTECHNICIAN_GROUP_NAME"));
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "GROUP_GUID"));
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "GROUP_STATUS"));
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "DOMAIN_ID", "FWTECHNICIAN_DOMAIN_ID"));
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "PRIORITY_ID", "GROUP_PRIORITY_ID"));
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "IS_DEFAULT", "GROUP_IS_DEFAULT"));
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsComponentRoles", "GROUP_ID", "TECHNICIAN_GROUP_COMPONENT_GROUP_ID"));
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
        // ADSProducts is selected with all its columns and no aliases, so its PRODUCT_ID is the
        // only product id column in this query that keeps its plain name; the others are
        // GROUP_PRODUCT_ID, COMPONENT_PRODUCT_ID and PRODUCT_DELEGATION_PRODUCT_ID.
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

        // Ascending PRIORITY_ID returns groups with smaller priority values first. A new group's
        // PRIORITY_ID is its GROUP_ID, so older groups come before newer ones.
        // OTHER_AUTHENTICATION is moved past the maximum each time a group is created.
        groupSelectQuery.addSortColumn(new SortColumn(Column.getColumn("FwTechnicianGroupDetails", "PRIORITY_ID"), true));
        return groupSelectQuery;
    }

    /**
     * Builds, without running, the user half of a group view. It joins each group's member users
     * with their login, status, account, authorized role and AAA role rows, plus each user's own
     * per-product technician, component-role and delegation rows and product delegation settings.
     * All columns are selected, and rows are sorted by login name in the direction isAscending
     * gives.
     */
    public static SelectQuery getGroupViewTechnicianTableModelUserDetailsSelectQuery(Boolean isAscending, Boolean withGroupRoles) {
        SelectQuery technicianSelectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
        technicianSelectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsUser", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
        technicianSelectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsADSRoles", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
        technicianSelectQuery.addJoin(new Join("FwTechnicianGroupVsUser", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        technicianSelectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        technicianSelectQuery.addJoin(new Join("AaaUser", "AaaUserStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        technicianSelectQuery.addJoin(new Join("AaaUser", "ADSTechnicianDelegatedRoles", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        // withGroupRoles is unboxed here, so it must not be null. Exactly one path reaches
        // ADSRoles: the group's FwTechnicianGroupVsADSRoles rows when true, or the user's
        // ADSTechnicianDelegatedRoles rows otherwise. So ADSRoles rows show either the roles a
        // group grants or the roles the user holds directly.
        if (withGroupRoles) {
            technicianSelectQuery.addJoin(new Join("FwTechnicianGroupVsADSRoles", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1));
        } else {
            technicianSelectQuery.addJoin(new Join("ADSTechnicianDelegatedRoles", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1));
        }
        technicianSelectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
        technicianSelectQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1));
        technicianSelectQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1));
        technicianSelectQuery.addJoin(new Join("AaaUser", "ADSTechnicianVsProducts", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        technicianSelectQuery.addJoin(new Join("ADSTechnicianVsProducts", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
        technicianSelectQuery.addJoin(new Join("ADSTechnicianVsProducts", "ADSTechnicianVsComponentRoles", new String[]{"TECHNICIAN_ID"}, new String[]{"TECHNICIAN_ID"}, 1));
        technicianSelectQuery.addJoin(new Join("ADSTechnicianVsComponentRoles", "ADSComponentRoles", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, 1));
        technicianSelectQuery.addJoin(new Join("ADSTechnicianVsProducts", "ADSTechnicianVsDelegations", new String[]{"TECHNICIAN_ID"}, new String[]{"TECHNICIAN_ID"}, 1));
        technicianSelectQuery.addJoin(new Join("ADSTechnicianVsDelegations", "ADSTechnicianDelegations", new String[]{"DELEGATION_ID"}, new String[]{"DELEGATION_ID"}, 1));
        technicianSelectQuery.addJoin(new Join("ADSTechnicianVsDelegations", "ADSTechnicianDelegationsVsComponentRoles", new String[]{"TECHNICIAN_VS_DELEGATION_ID"}, new String[]{"TECHNICIAN_VS_DELEGATION_ID"}, 1));
        technicianSelectQuery.addJoin(new Join("ADSProducts", "ADSProductDelegationDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
        technicianSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
        technicianSelectQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "NAME"), isAscending));
        return technicianSelectQuery;
    }

    /**
     * Uses the same user-detail graph as the group-view query, but rooted at AaaUser instead of
     * the group table and sorted by login name ascending. With withGroupRoles, the group tables
     * are reached from the user through FwTechnicianGroupVsUser so that ADSRoles comes from the
     * group's role mapping. Otherwise the group tables are not joined at all.
     */
    public static SelectQuery getGroupTechnicianTableModelUserDetailsSelectQuery(boolean withGroupRoles) {
        SelectQuery technicianSelectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
        technicianSelectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        technicianSelectQuery.addJoin(new Join("AaaUser", "AaaUserStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        technicianSelectQuery.addJoin(new Join("AaaUser", "ADSTechnicianDelegatedRoles", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        if (withGroupRoles) {
            technicianSelectQuery.addJoin(new Join("AaaUser", "FwTechnicianGroupVsUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
            technicianSelectQuery.addJoin(new Join("FwTechnicianGroupVsUser", "FwTechnicianGroupDetails", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
            technicianSelectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsADSRoles", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
            technicianSelectQuery.addJoin(new Join("FwTechnicianGroupVsADSRoles", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1));
        } else {
            technicianSelectQuery.addJoin(new Join("ADSTechnicianDelegatedRoles", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1));
        }
        technicianSelectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
        technicianSelectQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1));
        technicianSelectQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1));
        technicianSelectQuery.addJoin(new Join("AaaUser", "ADSTechnicianVsProducts", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        technicianSelectQuery.addJoin(new Join("ADSTechnicianVsProducts", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
        technicianSelectQuery.addJoin(new Join("ADSTechnicianVsProducts", "ADSTechnicianVsComponentRoles", new String[]{"TECHNICIAN_ID"}, new String[]{"TECHNICIAN_ID"}, 1));
        technicianSelectQuery.addJoin(new Join("ADSTechnicianVsComponentRoles", "ADSComponentRoles", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, 1));
        technicianSelectQuery.addJoin(new Join("ADSTechnicianVsProducts", "ADSTechnicianVsDelegations", new String[]{"TECHNICIAN_ID"}, new String[]{"TECHNICIAN_ID"}, 1));
        technicianSelectQuery.addJoin(new Join("ADSTechnicianVsDelegations", "ADSTechnicianDelegations", new String[]{"DELEGATION_ID"}, new String[]{"DELEGATION_ID"}, 1));
        technicianSelectQuery.addJoin(new Join("ADSTechnicianVsDelegations", "ADSTechnicianDelegationsVsComponentRoles", new String[]{"TECHNICIAN_VS_DELEGATION_ID"}, new String[]{"TECHNICIAN_VS_DELEGATION_ID"}, 1));
        technicianSelectQuery.addJoin(new Join("ADSProducts", "ADSProductDelegationDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
        technicianSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
        technicianSelectQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "NAME"), true));
        return technicianSelectQuery;
    }

    /**
     * Builds, without running, the group half of the technician table. It is the group-view graph
     * plus member users, their per-product technician rows and FWTechnicianFailureStatus rows, so
     * a group's members and their stored failures arrive together. All columns are selected and
     * groups are sorted by PRIORITY_ID ascending.
     */
    public static SelectQuery getGroupTechnicianTableModelGroupDetailsSelectQuery() {
        SelectQuery groupSelectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsComponentRoles", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsProducts", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupVsTechnician", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, 1));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsUser", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsUser", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        groupSelectQuery.addJoin(new Join("AaaUser", "ADSTechnicianVsProducts", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        groupSelectQuery.addJoin(new Join("AaaUser", "FWTechnicianFailureStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupVsDelegation", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, 1));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsComponentRoles", "ADSComponentRoles", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, 1));
        groupSelectQuery.addJoin(new Join("ADSComponentRoles", "ADSComponentRolesVsProducts", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, 1));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsDelegation", "ADSTechnicianDelegations", new String[]{"DELEGATION_ID"}, new String[]{"DELEGATION_ID"}, 1));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsDelegation", "FwTechnicianGroupDelegationVsRole", new String[]{"TECHNICIANGROUP_VS_DELEGATION"}, new String[]{"TECHNICIANGROUP_VS_DELEGATION"}, 1));
        groupSelectQuery.addJoin(new Join("ADSTechnicianDelegations", "ADSDelegationTypes", new String[]{"DELEGATION_TYPE_ID"}, new String[]{"DELEGATION_TYPE_ID"}, 1));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsADSRoles", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
        groupSelectQuery.addJoin(new Join("FwTechnicianGroupVsADSRoles", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1));
        groupSelectQuery.addJoin(new Join("ADSProducts", "ADSProductDelegationDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
        groupSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
        groupSelectQuery.addSortColumn(new SortColumn(Column.getColumn("FwTechnicianGroupDetails", "PRIORITY_ID"), true));
        return groupSelectQuery;
    }

    /**
     * Builds the user-rooted graph that locates a user inside groups. One path runs from the
     * user's per-product technician rows into the group technician mappings, then to group
     * products, delegations and delegation roles. A second path runs from the user's membership
     * rows to group details, component roles and ADS roles. Columns, criteria and sort are left to
     * getActiveTechnicianGroupMappingForUsers.
     */
    private static SelectQuery getActiveTechnicianGroupMappingSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
        selectQuery.addJoin(new Join("AaaUser", "ADSTechnicianVsProducts", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        selectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        selectQuery.addJoin(new Join("ADSTechnicianVsProducts", "FwTechnicianGroupVsTechnician", new String[]{"TECHNICIAN_ID"}, new String[]{"TECHNICIAN_ID"}, 1));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsTechnician", "FwTechnicianGroupVsProducts", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, 1));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupVsDelegation", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, 1));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsDelegation", "ADSTechnicianDelegations", new String[]{"DELEGATION_ID"}, new String[]{"DELEGATION_ID"}, 1));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsDelegation", "FwTechnicianGroupDelegationVsRole", new String[]{"TECHNICIANGROUP_VS_DELEGATION"}, new String[]{"TECHNICIANGROUP_VS_DELEGATION"}, 1));
        selectQuery.addJoin(new Join("ADSTechnicianDelegations", "ADSDelegationTypes", new String[]{"DELEGATION_TYPE_ID"}, new String[]{"DELEGATION_TYPE_ID"}, 1));
        selectQuery.addJoin(new Join("ADSTechnicianDelegations", "ADSTechnicianDelegationVsProducts", new String[]{"DELEGATION_ID"}, new String[]{"DELEGATION_ID"}, 1));
        selectQuery.addJoin(new Join("AaaUser", "FwTechnicianGroupVsUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsUser", "FwTechnicianGroupDetails", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
        selectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsComponentRoles", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
        selectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsADSRoles", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsADSRoles", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsComponentRoles", "ADSComponentRoles", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, 1));
        selectQuery.addJoin(new Join("ADSComponentRoles", "ADSComponentRolesVsProducts", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, 1));
        return selectQuery;
    }

    /**
     * Fetches the user-rooted group mappings. The delegation implementation and TechnicianGroup
     * add their joins before DBUtil.addAllTableColumnToQuery runs, as in the other complete
     * fetches, so their tables are present when columns are added. Results are sorted by group
     * PRIORITY_ID ascending. removeGroupTechnicianEntries deletes mapping rows from this result.
     */
    public static DataObject getActiveTechnicianGroupMappingForUsers(Long[] userIds) throws Exception {
        SelectQuery selectQuery = getActiveTechnicianGroupMappingSelectQuery();
        TechnicianGroupDelegationInterface technicianGroupDelegation = getTechnicianGroupDelegationImpl();
        technicianGroupDelegation.selectQueryGroupDetails(selectQuery);
        TechnicianGroup.addQueryDetails(selectQuery);
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwTechnicianGroupDetails", "PRIORITY_ID"), true));
        DBUtil.addAllTableColumnToQuery(selectQuery);
        // A null userIds means no filter, so the mappings of all users are returned.
        if (userIds != null) {
            selectQuery.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userIds, 8));
        }
        return CommonUtil.getPersistence().get(selectQuery);
    }

    /**
     * A null criteria makes the criteria overload fetch every group, with only the named type's
     * handler joins added.
     */
    public static DataObject getTechnicianGroupCompleteDo(String groupType) throws Exception {
        return getTechnicianGroupCompleteDo(groupType, (Criteria) null);
    }

    /**
     * The group-type handler turns the GUID and domain id into the criteria that locates one
     * group. addOrUpdateTechnicianGroup uses this overload to decide between creating and
     * updating.
     */
    public static DataObject getTechnicianGroupCompleteDo(String groupType, String gUID, Long domainId) throws Exception {
        return getTechnicianGroupCompleteDo(groupType, TechnicianGroup.valueOf(groupType).getHandlerClass().getUpdatedCriteria(gUID, domainId));
    }

    /**
     * groupType must be the name of a TechnicianGroup constant, otherwise valueOf throws
     * IllegalArgumentException before any query runs. This overload adds only that type's tables
     * through getTableDetails. The criteria-only overload adds every type's tables through
     * TechnicianGroup.addQueryDetails instead.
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
     * Type-independent complete fetch: TechnicianGroup.addQueryDetails adds the joins for all
     * group types, and a null criteria loads every group. Rows come sorted by PRIORITY_ID
     * ascending. getParentDelegationDetails, getComponentDelegationRoles and
     * getUserAssociatedGroups consume DataObjects produced here.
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
     * Lighter group fetch with all columns selected and no sort. It covers group details and
     * member users plus the hook joins, with no products, roles or delegations.
     * getUserMappedGroupsDO narrows it to one user, and getUserAssociatedGroupsFromDB then groups
     * the result by type through TechnicianGroup.
     */
    public static DataObject getTechnicianGroupDo(Criteria criteria) throws Exception {
        TechnicianGroupDelegationInterface technicianGroupDelegation = getTechnicianGroupDelegationImpl();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
        selectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsUser", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsUser", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        technicianGroupDelegation.selectQueryGroupDetails(selectQuery);
        TechnicianGroup.addQueryDetails(selectQuery);
        selectQuery.setCriteria(criteria);
        DBUtil.addAllTableColumnToQuery(selectQuery);
        return CommonUtil.getPersistence().get(selectQuery);
    }

    /**
     * Creates or updates one group from the request, then persists all changes in a single add or
     * update call. The steps are the group row, role mappings, delegation rows from the delegation
     * implementation, and component delegation roles. Each step writes into the same DataObject,
     * so nothing reaches the database until the end, and each step sees the rows written by the
     * earlier ones.
     */
    public static void addOrUpdateTechnicianGroup(GroupTechnicianProperties groupTechnicianProperties) {
        try {
            DataObject dataObject = getTechnicianGroupCompleteDo(groupTechnicianProperties.getGroupType(), groupTechnicianProperties.getGroupGUId(), groupTechnicianProperties.getDomainId());
            Object productGroupId;
            // isNewUser is set to true only on the create path. It chooses add over update and
            // controls whether postProcess and the priority reorder run at the end.
            Boolean isNewUser = false;
            // An empty result means no group exists for this GUID and domain, so a new group row
            // is built. Otherwise only the description of the existing group is updated.
            if (dataObject.isEmpty()) {
                isNewUser = true;
                dataObject = new WritableDataObject();
                // The row is added to the DataObject before it is filled. The set calls below
                // change the same row object, so the filled values are the ones that get
                // persisted.
                Row technicianGroup = new Row("FwTechnicianGroupDetails");
                dataObject.addRow(technicianGroup);
                // When no name is supplied, the group-type handler supplies the name and may add
                // its own rows to dataObject using the not-yet-persisted GROUP_ID.
                String groupName = groupTechnicianProperties.getGroupName() != null ? groupTechnicianProperties.getGroupName() : TechnicianGroup.valueOf(groupTechnicianProperties.getGroupType()).getHandlerClass().addTechnicianDetails(groupTechnicianProperties.getGroupGUId(), groupTechnicianProperties.getDomainId(), technicianGroup.get("GROUP_ID"), dataObject);

                technicianGroup.set("GROUP_GUID", groupTechnicianProperties.getGroupGUId());
                technicianGroup.set("GROUP_NAME", groupName);
                if (groupTechnicianProperties.getGroupDescription() != null) {
                    technicianGroup.set("GROUP_DESCRIPTION", groupTechnicianProperties.getGroupDescription());
                }
                technicianGroup.set("GROUP_STATUS", "1");
                technicianGroup.set("CREATED_TIME", System.currentTimeMillis());
                // DOMAIN_ID is resolved from the request's domain name, while the lookup that
                // found no existing group used the request's domain id.
                technicianGroup.set("DOMAIN_ID", ADSDomainHandler.getDomainId(groupTechnicianProperties.getDomainName()));
                // The new group's priority equals its generated GROUP_ID, so groups added later
                // sort after earlier ones.
                technicianGroup.set("PRIORITY_ID", technicianGroup.get("GROUP_ID"));
                technicianGroup.set("CREATED_USER_ID", CommonUtil.getUserID());
                // productGroupId holds the GROUP_ID read from the row before anything is
                // persisted. The role rows below and the delegation implementation use it as the
                // group key, so all new rows point at the same not-yet-stored group.
                productGroupId = technicianGroup.get("GROUP_ID");
            } else {
                // Only the first matching group row is changed. Its GROUP_ID becomes
                // productGroupId, and its name, status and priority stay as stored.
                Row technicianGroup = dataObject.getFirstRow("FwTechnicianGroupDetails");
                productGroupId = technicianGroup.get("GROUP_ID");
                if (groupTechnicianProperties.getGroupDescription() != null) {
                    technicianGroup.set("GROUP_DESCRIPTION", groupTechnicianProperties.getGroupDescription());
                }
                dataObject.updateRow(technicianGroup);
            }

            // getRoles must return a set and not null, because isEmpty is called on it directly.
            Set<Long> roleIds = groupTechnicianProperties.getRoles();
            Set<Long> addedRoleId = new HashSet<>();
            // An empty role set leaves existing role mappings untouched. A non-empty set replaces
            // them: roles that are not requested are deleted, and new ones are added.
            if (!roleIds.isEmpty()) {
                // Only this group's role rows are visited. Example: stored roles {1, 2} and
                // requested {2, 3}. Role 1's row is deleted, 2 is taken out of the request and
                // kept, and the loop below adds a row for 3, leaving {2, 3}.
                Criteria rolescriteria = new Criteria(Column.getColumn("FwTechnicianGroupVsADSRoles", "GROUP_ID"), productGroupId, 0);
                Iterator roleIterator = dataObject.getRows("FwTechnicianGroupVsADSRoles", rolescriteria);
                while (roleIterator.hasNext()) {
                    Row row = (Row) roleIterator.next();
                    Long roleId = (Long) row.get("ROLE_ID");
                    // Roles that are already mapped are removed from roleIds so the add loop below
                    // only inserts roles that are missing. Note that this changes the caller's
                    // set.
                    if (addedRoleId.contains(roleId) || roleIds.contains(roleId)) {
                        roleIds.remove(roleId);
                        // addedRoleId remembers kept roles. A second stored row with the same
                        // ROLE_ID is therefore also kept, not deleted, because roleIds no longer
                        // holds that id.
                        addedRoleId.add(roleId);
                    } else {
                        dataObject.deleteRow(row);
                    }
                }
                for (Long roleID : roleIds) {
                    Row roleDetails = new Row("FwTechnicianGroupVsADSRoles");
                    roleDetails.set("GROUP_ID", productGroupId);
                    roleDetails.set("ROLE_ID", roleID);
                    dataObject.addRow(roleDetails);
                    addedRoleId.add(roleID);
                }
            }
            // The delegation implementation writes the group's delegation rows into the same
            // DataObject, keyed by productGroupId. On the create path they are inserted together
            // with the group row.
            getTechnicianGroupDelegationImpl().updateDelegationDetails(dataObject, productGroupId, groupTechnicianProperties.getDelegationDetails());
            // Converts the request's component delegation details and merges them into the same
            // DataObject, passing a fresh empty set and two true flags to
            // CentralisedDelegationUtil.
            CentralisedDelegationUtil.addOrUpdateDelegationDetails(dataObject, CentralisedDelegationUtil.handleDelegationRoleFromRequest(groupTechnicianProperties.getComponentDelegationDetails()), new HashSet(), true, true);
            // Only new groups trigger postProcess and the reordering of the OTHER_AUTHENTICATION
            // priority.
            if (isNewUser) {
                // add inserts every row of the new DataObject. postProcess and
                // updateOthersGroupPriority run only after it returns, so they see the new group.
                // Example: a new group with GROUP_ID 12 gets PRIORITY_ID 12; if that is the
                // highest value, OTHER_AUTHENTICATION then moves to 13.
                CommonUtil.getPersistence().add(dataObject);
                getTechnicianGroupDelegationImpl().postProcess();
                updateOthersGroupPriority();
            } else {
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (DataAccessException ex) {
            throw new RuntimeException(ex);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Errors are logged and not rethrown, so group creation still succeeds even if this reordering
     * fails.
     */
    private static void updateOthersGroupPriority() {
        try {
            // Loads the OTHER_AUTHENTICATION group row, then reuses the same query to read the
            // highest PRIORITY_ID across all groups. The sort is added only after the first get,
            // so that first read is unsorted and unlimited.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_NAME"), "OTHER_AUTHENTICATION", 0));
            selectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            // The same query object is reused: criteria are cleared and the range is limited to
            // one row, descending, so the next fetch returns only the highest-priority row.
            selectQuery.setCriteria(null);
            selectQuery.setRange(new Range(0, 1));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwTechnicianGroupDetails", "PRIORITY_ID"), false));

            // Keep the "other" group after the highest existing priority
            Row row = dataObject.getFirstRow("FwTechnicianGroupDetails");
            // The new priority is the current maximum PRIORITY_ID plus one, so
            // OTHER_AUTHENTICATION sorts after every other group. For example, a maximum of 7
            // gives 8. If OTHER_AUTHENTICATION already holds the maximum, it just moves up by one.
            row.set("PRIORITY_ID", ((Long) CommonUtil.getPersistence().get(selectQuery).getFirstRow("FwTechnicianGroupDetails").get("PRIORITY_ID")) + 1);
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception at updating other group priority:", e);
        }
    }

    /**
     * Resolves the product group id for the type and domain through the type's handler, then loads
     * the technician rows mapped to that group's products. groupType must be a TechnicianGroup
     * constant name.
     */
    public static void getTechnicianGroupUserList(String groupType, long domainId, JSONObject userDetail) {
        try {
            Long productGroupId = TechnicianGroup.valueOf(groupType).getHandlerClass().getProductGroupId(groupType, domainId);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupVsProducts"));
            selectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupVsTechnician", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, 1));
            selectQuery.addJoin(new Join("FwTechnicianGroupVsTechnician", "ADSTechnicianVsProducts", new String[]{"TECHNICIAN_ID"}, new String[]{"TECHNICIAN_ID"}, 1));
            selectQuery.setCriteria(new Criteria(Column.getColumn("FwTechnicianGroupVsProducts", "GROUP_ID"), productGroupId, 0));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator<Row> techniciansVsProduct = dataObject.getRows("ADSTechnicianVsProducts");
                while (techniciansVsProduct.hasNext()) {
                    Row technicianVsproduct = techniciansVsProduct.next();
                    // The USER_ID value is read but neither stored nor written into userDetail,
                    // and exceptions are ignored.
                    technicianVsproduct.get("USER_ID");
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads every group of the domain with the complete fetch. TechnicianGroup then splits them
     * into lists keyed by group type name, which getUserAssociatedGroups passes back to
     * TechnicianGroup.valueOf.
     */
    public static HashMap<String, ArrayList> getConfiguredTechnicianGroup(String domainName) throws Exception {
        return TechnicianGroup.getConfiguredTechnicianGroupDetails(getTechnicianGroupCompleteDo(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "DOMAIN_ID"), ADSDomainHandler.getDomainId(domainName), 0)));
    }

    /**
     * For each group the user belongs to, collects the delegation ids from the delegation
     * implementation and the ROLE_IDs mapped to the group, keyed by OBJECT_GUID. Multi-role
     * selection is checked for the current product only. Example: groups [A, B] in list order,
     * single-role product: with A enabled only A's entry is returned; with A disabled only B's
     * entry is returned.
     */
    public static HashMap<String, HashMap> getParentDelegationDetails(ArrayList<Properties> userAssociatedGroups, DataObject dataObject) throws Exception {
        HashMap<String, HashMap> roleDelegationDetails = new HashMap<>();
        Criteria groupCriteria = null;
        boolean isMultiRole = TechnicianUtil.getProductDelegationDetails(CommonUtil.getProductId()).getBoolean("IS_MULTI_ROLE_SELECTION");
        for (Properties properties : userAssociatedGroups) {
            HashMap<String, Set> delegationDetails = new HashMap<>();
            HashMap<String, Set> rolesList = new HashMap<>();
            // GROUP_GUID is taken from each entry's OBJECT_GUID. The same criteria selects both
            // the group row and that group's role rows further down.
            groupCriteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_GUID"), properties.getProperty("OBJECT_GUID"), 0);
            // Disabled groups are skipped entirely. A GUID that does not match any row in
            // dataObject causes a NullPointerException here.
            if (!(Boolean) dataObject.getRow("FwTechnicianGroupDetails", groupCriteria).get("GROUP_STATUS")) {
                continue;
            }
            if (!dataObject.isEmpty()) {
                delegationDetails = new HashMap();
                delegationDetails.put("DELEGATION", getTechnicianGroupDelegationImpl().getDelegationIds(dataObject, properties.getProperty("OBJECT_GUID")));
                Iterator iterator = dataObject.getRows("FwTechnicianGroupVsADSRoles", groupCriteria);
                Set<Long> roleList = new HashSet<>();
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    roleList.add((Long) row.get("ROLE_ID"));
                }
                delegationDetails.put("ROLES", roleList);
            }
            // A GUID listed twice keeps only the entry from the later pass, since put replaces the
            // earlier value.
            roleDelegationDetails.put(properties.getProperty("OBJECT_GUID"), delegationDetails);
            // For products that do not allow multiple roles, only the first enabled group is used.
            // The list is expected to be sorted by priority.
            if (!isMultiRole) {
                break;
            }
        }
        return roleDelegationDetails;
    }

    /**
     * Loads every group with the complete fetch and no criteria, so the cost grows with the total
     * number of groups, not with the user's own groups.
     */
    public static HashMap<String, HashMap> getParentDelegationDetails(ArrayList<Properties> userAssociatedGroups) throws Exception {
        return getParentDelegationDetails(userAssociatedGroups, getTechnicianGroupCompleteDo((Criteria) null));
    }

    public static boolean isGroupTechnician(Long userId) {
        try {
            // The cache is filled lazily from non-default groups and stays in place until
            // resetGroupTechnicianList is called. If the query returns nothing, the cache remains
            // an empty set, so later calls return false without querying again.
            if (groupTechniciansUserList == null) {
                // The empty set is stored before the query runs. If the query throws, the field
                // stays an empty, non-null set, and later calls return false without a new query
                // until resetGroupTechnicianList.
                groupTechniciansUserList = new HashSet<>();
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
                selectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsUser", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
                selectQuery.setCriteria(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "IS_DEFAULT"), Boolean.valueOf(false), 0));
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                if (dataObject.isEmpty()) {
                    return false;
                } else {
                    Iterator iterator = dataObject.getRows("FwTechnicianGroupVsUser");
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        groupTechniciansUserList.add((Long) row.get("USER_ID"));
                    }
                }
            }
            return groupTechniciansUserList.contains(userId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while check whether {0} belongs to a Technician Group", new Object[]{userId});
        }
        return false;
    }

    /**
     * Clearing the field makes the next isGroupTechnician call rebuild the membership set from the
     * database.
     */
    public static void resetGroupTechnicianList() {
        groupTechniciansUserList = null;
    }

    public static boolean removeGroupTechnicianFromCache(Long userId) {
        // Returns false when the cache has not been built yet, so nothing needs to be evicted.
        return groupTechniciansUserList != null && groupTechniciansUserList.remove(userId);
    }

    /**
     * Builds one JSON entry per product across all groups in groupDataObject, in the DataObject's
     * group row order. Each entry holds PRODUCT_ID as a string, PRODUCT_NAME, OPERATION, a roles
     * object mapping component role id to name, and a delegations object. That object maps each
     * delegation type to an array of {id, name, delegatedRoles, delegatedRoleNames}.
     */
    public static JSONArray getComponentDelegationRoles(DataObject groupDataObject) throws Exception {
        JSONArray componentDetailArray = new JSONArray();
        Criteria criteria = null;
        // Maps a group role mapping id (TECHNICIANGROUP_VS_ROLE) to its COMPONENT_ROLE_ID.
        // Delegated-role rows store only the mapping id, so this map turns them into role ids.
        // Example: mapping 55 to role 3 makes a delegation-role row that points at 55 report role
        // 3.
        Map<Long, Long> roleVsIdMap = new HashMap<>();
        Iterator componentRolesIterator = groupDataObject.getRows("FwTechnicianGroupVsComponentRoles");
        while (componentRolesIterator.hasNext()) {
            Row groupComponentRoles = (Row) componentRolesIterator.next();
            roleVsIdMap.put((Long) groupComponentRoles.get("TECHNICIANGROUP_VS_ROLE"), (Long) groupComponentRoles.get("COMPONENT_ROLE_ID"));
        }
        // The PRODUCT_IDs of ADSTechnicianVsProducts rows in groupDataObject decide OPERATION for
        // each product entry: UPDATE when the technician already has the product, ADD otherwise. A
        // DataObject without those rows marks every product ADD.
        Iterator iterator = groupDataObject.getRows("ADSTechnicianVsProducts");
        Set<Long> existingProducts = new HashSet<>();
        while (iterator.hasNext()) {
            existingProducts.add((Long) ((Row) iterator.next()).get("PRODUCT_ID"));
        }
        JSONObject commonRoles = new JSONObject();
        // Collects all component role names as a fallback, for delegated roles that are not in the
        // product's own role set.
        if(!groupDataObject.isEmpty()) {
            Iterator adsComponentRolesIterator = groupDataObject.getRows("ADSComponentRoles");
            while (adsComponentRolesIterator.hasNext()) {
                Row roleRow = (Row) adsComponentRolesIterator.next();
                commonRoles.put(String.valueOf(roleRow.get("COMPONENT_ROLE_ID")), roleRow.get("COMPONENT_ROLE_NAME"));
            }
            Iterator technicianGroupIterator = groupDataObject.getRows("FwTechnicianGroupDetails");
            while (technicianGroupIterator.hasNext()) {
                Row technicianGroupRow = (Row) technicianGroupIterator.next();
                // Takes a slice of the rows related to this group row, so the product, delegation
                // and role lookups below see only this group's data.
                DataObject dataObject = groupDataObject.getDataObject(groupDataObject.getTableNames(), technicianGroupRow);
                Iterator groupVsProducts = dataObject.getRows("FwTechnicianGroupVsProducts");
                while (groupVsProducts.hasNext()) {
                    JSONObject componentDetail = new JSONObject();
                    JSONObject roles = new JSONObject();
                    JSONObject delegations = new JSONObject();
                    Row groupVsProduct = (Row) groupVsProducts.next();
                    // getRow with the group-product row returns the related technician mapping in
                    // this group's slice, or null when the product has none.
                    Row technicianGroupVsTechnician = dataObject.getRow("FwTechnicianGroupVsTechnician", groupVsProduct);
                    // Products that are disabled and have no technician mapping are skipped. A
                    // disabled product with a mapping is still reported.
                    if (!(Boolean) groupVsProduct.get("STATUS") && technicianGroupVsTechnician == null) {
                        continue;
                    }
                    Long productID = (Long) groupVsProduct.get("PRODUCT_ID");
                    // Entries are merged per PRODUCT_ID, so several groups that share a product
                    // add to one entry.
                    for (int i = 0; i < componentDetailArray.length(); i++) {
                        JSONObject componentObject = componentDetailArray.getJSONObject(i);
                        // PRODUCT_ID is stored as a string, but getLong parses it and the Long
                        // productID is unboxed, so the comparison is numeric.
                        if (componentObject.getLong("PRODUCT_ID") == productID) {
                            roles = componentObject.getJSONObject("roles");
                            delegations = componentObject.getJSONObject("delegations");
                            componentDetail = componentObject;
                            break;
                        }
                    }
                    // Delegation settings are looked up for every group-product row.
                    // IS_MULTI_ROLE_SELECTION and DELEGATION_TYPE are read from them below.
                    JSONObject productDelegations = TechnicianUtil.getProductDelegationDetails(productID);
                    // For single-role products, once one group has contributed roles, later groups
                    // are ignored. Since groups arrive in priority order, the first one wins.
                    if (!roles.keySet().isEmpty() && !productDelegations.getBoolean("IS_MULTI_ROLE_SELECTION")) {
                        continue;
                    }
                    // A fresh entry is added to the array before it is filled; it is later updated
                    // through the same object references.
                    if (componentDetail.keySet().isEmpty()) {
                        componentDetailArray.put(componentDetail);
                        componentDetail.put("PRODUCT_ID", String.valueOf(productID));
                        componentDetail.put("PRODUCT_NAME", CommonUtil.getProductName(productID));
                        componentDetail.put("OPERATION", existingProducts.contains(productID) ? "UPDATE" : "ADD");
                        componentDetail.put("roles", roles);
                        componentDetail.put("delegations", delegations);
                    }
                    // Limits component roles to those linked to this product through
                    // ADSComponentRolesVsProducts, within this group's slice. isRoleAvailable
                    // becomes true only when such a role exists.
                    Criteria roleCriteria = new Criteria(Column.getColumn("ADSComponentRolesVsProducts", "PRODUCT_ID"), productID, 0);
                    boolean isRoleAvailable = false;
                    Iterator componentRoles = dataObject.getRows("ADSComponentRoles", roleCriteria);
                    while (componentRoles.hasNext()) {
                        Row rolesRow = (Row) componentRoles.next();
                        roles.put(((Long) rolesRow.get("COMPONENT_ROLE_ID")).toString(), (String) rolesRow.get("COMPONENT_ROLE_NAME"));
                        isRoleAvailable = true;
                    }
                    boolean isAllDelegationProduct = TechnicianUtil.isSelectAllDelegationTypeProduct(productID);
                    // For MULTI_LEVEL products, every delegation type is listed even when empty,
                    // so the delegations object is never empty for them.
                    if (productDelegations.optString("DELEGATION_TYPE").equals("MULTI_LEVEL")) {
                        List<String> delegationTypes = TechnicianUtil.getDelegationTypes(productID);
                        for(String delegation: delegationTypes) {
                            delegations.put(delegation, new JSONArray());
                        }
                    }
                    // Only the delegation rows tied to this group-product row through
                    // TECHNICIANGROUP_ID are walked, so each product reports only its own
                    // delegations from this group.
                    Iterator groupVsDelegation = dataObject.getRows("FwTechnicianGroupVsDelegation", new Criteria(Column.getColumn("FwTechnicianGroupVsDelegation", "TECHNICIANGROUP_ID"),
                            groupVsProduct.get("TECHNICIANGROUP_ID"), 0));
                    while (groupVsDelegation.hasNext()) {
                        Row groupVsDelegationRow = (Row) groupVsDelegation.next();
                        Iterator technicianDelegations = dataObject.getRows("ADSTechnicianDelegations", new Criteria(Column.getColumn("ADSTechnicianDelegations", "DELEGATION_ID"),
                                groupVsDelegationRow.get("DELEGATION_ID"), 0));
                        while (technicianDelegations.hasNext()) {
                            Row delegation = (Row) technicianDelegations.next();
                            Row delegationTypeRow = dataObject.getRow("ADSDelegationTypes", new Criteria(Column.getColumn("ADSDelegationTypes", "DELEGATION_TYPE_ID"),
                                    delegation.get("DELEGATION_TYPE_ID"), 0));
                            String delegationType = (String) delegationTypeRow.get("DELEGATION_TYPE");
                            JSONObject delegationDetail = new JSONObject();
                            // Reuses a type array created by the MULTI_LEVEL prefill or by an
                            // earlier group for the same product, so entries from several groups
                            // merge into one list per type.
                            JSONArray delegationTypeArray = delegations.optJSONArray(delegationType);
                            if (delegationTypeArray == null) {
                                delegationTypeArray = new JSONArray();
                                delegations.put(delegationType, delegationTypeArray);
                            }
                            for (int i = 0; i < delegationTypeArray.length(); i++) {
                                JSONObject delegationTypeObject = delegationTypeArray.getJSONObject(i);
                                // Compares the stored id, which is written as a string, with the
                                // DELEGATION_ID. getLong converts the string back, so duplicates
                                // are found.
                                if (delegationTypeObject.getLong("id") == (Long) delegation.get("DELEGATION_ID")) {
                                    delegationDetail = delegationTypeObject;
                                    break;
                                }
                            }
                            // A detail with no entries means no match was found for this
                            // DELEGATION_ID. The new detail is appended before it is filled, so
                            // the puts below still reach the array.
                            if (delegationDetail.length() == 0) {
                                delegationTypeArray.put(delegationDetail);
                                delegationDetail.put("id", ((Long) delegation.get("DELEGATION_ID")).toString());
                                delegationDetail.put("name", (String) delegation.get("DELEGATION_ENTRY"));
                            }
                            // Role rows linked to this group-delegation row. Both arrays are
                            // created together and always appended together, so the name at each
                            // index belongs to the id at the same index.
                            Iterator delegationVsRoleIterator = dataObject.getRows("FwTechnicianGroupDelegationVsRole", groupVsDelegationRow);
                            if (delegationVsRoleIterator.hasNext()) {
                                JSONArray delegatedRole = delegationDetail.optJSONArray("delegatedRoles");
                                JSONArray delegatedRoleName = delegationDetail.optJSONArray("delegatedRoleNames");
                                if (delegatedRole == null) {
                                    delegatedRole = new JSONArray();
                                    delegatedRoleName = new JSONArray();
                                    delegationDetail.put("delegatedRoles", delegatedRole);
                                    delegationDetail.put("delegatedRoleNames", delegatedRoleName);
                                }
                                while (delegationVsRoleIterator.hasNext()) {
                                    Row delegationVsRole = (Row) delegationVsRoleIterator.next();
                                    // Delegated roles point to the group's role mapping through
                                    // TECHNICIANGROUP_VS_ROLE and are translated to a component
                                    // role id through roleVsIdMap.
                                    Long roleId = roleVsIdMap.get(delegationVsRole.get("TECHNICIANGROUP_VS_ROLE"));
                                    // A role id that is already listed is skipped, so a role
                                    // delegated by two groups appears once. The name comes from
                                    // this product's roles, or from commonRoles when the role was
                                    // collected under another product.
                                    if (!JSONUtil.hasObject(delegatedRole,roleId.toString())) {
                                        delegatedRole.put(roleId.toString());
                                        delegatedRoleName.put(roles.has(roleId.toString()) ? roles.getString(roleId.toString()) : commonRoles.getString(roleId.toString()));
                                    }
                                }
                            }
                        }
                    }
                    // An empty delegations object means no explicit delegation was saved. For
                    // select-all products that have roles, this is shown as "all delegations
                    // selected" with the product's full list.
                    if (delegations.isEmpty() &&  isRoleAvailable && isAllDelegationProduct) {
                        componentDetail.put("IS_ALL_DELEGATION_SELECTED", true);
                        componentDetail.put("delegations", getComponentDelegationDetail(productID));
                    }
                }
            }
        }
        return componentDetailArray;
    }

    /**
     * Fetches group ids, member users with login name and domain, and per-product mapping ids, for
     * the given groups or for the non-default ones. An extra criteria, when given, is combined
     * with the group filter through DBUtil.andCriteria.
     */
    public static DataObject getGroupTechniciansDo(Long[] groupIds, Criteria criteria) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
        selectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsUser", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
        selectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsProducts", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
        selectQuery.addJoin(new Join("FwTechnicianGroupVsUser", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        selectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        Criteria groupCriteria = null;
        // Without group ids, the query selects every non-default group; IS_DEFAULT uses the
        // not-equal-true criterion.
        if (groupIds != null) {
            groupCriteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupIds, 8);
        } else {
            groupCriteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "IS_DEFAULT"), Boolean.valueOf(true), 1);
        }
        if (criteria != null) {
            groupCriteria = DBUtil.andCriteria(groupCriteria, criteria);
        }
        selectQuery.setCriteria(groupCriteria);
        // Only the listed columns are selected, so rows in the result carry just these values.
        // getEnableDisableTechnicianParams reads USER_ID, NAME and DOMAINNAME from the AaaLogin
        // rows.
        selectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"));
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
     * Turns a request with GROUP_IDS, IS_ENABLED and an optional PRODUCT_ID into parameters
     * listing the groups' member user ids. Example: GROUP_IDS [4], members u1 and u2 in domain D,
     * no PRODUCT_ID gives TECHNICIAN_IDS [id1, id2] and userDetails [{domainName: D, userList:
     * [u1, u2]}]. Any failure surfaces as RuntimeException.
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
                    // A domain-grouped user list is built only for requests that do not target a
                    // single product.
                    if (!params.has("PRODUCT_ID")) {
                        // Finds the existing entry whose domainName equals this row's domain, so
                        // users are collected per domain instead of one entry per user.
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
            // IS_ENABLED is required. A missing key makes getBoolean throw, which surfaces as
            // RuntimeException from the catch below.
            technicianParams.put("IS_ENABLED", params.getBoolean("IS_ENABLED"));
            if (params.has("PRODUCT_ID")) {
                technicianParams.put("PRODUCT_ID", params.getLong("PRODUCT_ID"));
            }
            technicianParams.put("userDetails", technicianDetails);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return technicianParams;
    }

    /**
     * Asks each group type's handler which of its configured groups in dataObject contain the
     * user, joins the answers into one list and sorts it. Each returned Properties carries
     * PRIORITY_ID as a Long, which the sort casts, and OBJECT_GUID, which the delegation builders
     * read.
     */
    public static ArrayList<Properties> getUserAssociatedGroups(String loginName, String domainName, DataObject dataObject) throws Exception {
        HashMap<String, ArrayList> configuredTechnicianGroupMap = TechnicianGroup.getConfiguredTechnicianGroupDetails(dataObject);
        ArrayList<Properties> userAssociatedGroups = new ArrayList<>();
        for (String key : configuredTechnicianGroupMap.keySet()) {
            TechnicianGroupInterface technicianGroupInterface = TechnicianGroup.valueOf(key).getHandlerClass();
            ArrayList<Properties> groupDetails = technicianGroupInterface.getUserAvailableInGroupList(loginName, domainName, configuredTechnicianGroupMap.get(key));
            userAssociatedGroups.addAll(groupDetails);
        }
        // The comparator casts the long difference to int, which can change sign once PRIORITY_ID
        // values differ by more than Integer.MAX_VALUE. Ascending priority puts the first group
        // the highest.
        userAssociatedGroups.sort((o1, o2) -> (int) ((Long) o1.get("PRIORITY_ID") - (Long) o2.get("PRIORITY_ID")));
        return userAssociatedGroups;
    }

    /**
     * Unlike getUserAssociatedGroups, this asks no handler. It takes the groups the database
     * already maps the user to, as loaded by getUserMappedGroupsDO, and flattens TechnicianGroup's
     * per-type lists.
     */
    public static ArrayList<Properties> getUserAssociatedGroupsFromDB(String loginName, String domainName) throws Exception {
        DataObject dataObject = getUserMappedGroupsDO(CommonUtil.getUserId(loginName, domainName));
        HashMap<String, ArrayList> configuredTechnicianGroupMap = TechnicianGroup.getConfiguredTechnicianGroupDetails(dataObject);
        ArrayList<Properties> userAssociatedGroups = new ArrayList<>();
        for (String key : configuredTechnicianGroupMap.keySet()) {
            ArrayList<Properties> groupDetails = configuredTechnicianGroupMap.get(key);
            userAssociatedGroups.addAll(groupDetails);
        }
        // Same ascending PRIORITY_ID order as in getUserAssociatedGroups, with the same int-cast
        // comparator.
        userAssociatedGroups.sort((o1, o2) -> (int) ((Long) o1.get("PRIORITY_ID") - (Long) o2.get("PRIORITY_ID")));
        return userAssociatedGroups;
    }

    /**
     * Loads every group of the user's domain with the complete fetch, then checks membership
     * through the type handlers.
     */
    public static ArrayList<Properties> getUserAssociatedGroups(String loginName, String domainName) throws Exception {
        DataObject dataObject = getTechnicianGroupCompleteDo(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "DOMAIN_ID"), ADSDomainHandler.getDomainId(domainName), 0));
        return getUserAssociatedGroups(loginName, domainName, dataObject);
    }

    public static DataObject getUserMappedGroupsDO(Long userId) throws Exception {
        return getTechnicianGroupDo(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0));
    }

    /**
     * Returns null, not an empty object, when the group has no member logins. Otherwise it adds
     * one individual technician per AaaLogin row, with user id, login name and domain.
     */
    public static TechnicianProperties getTechnicianDetails(GroupTechnicianProperties groupTechnicianProperties) throws DataAccessException {
        TechnicianProperties technicianProperties = null;
        DataObject userDataObject = getTechnicianGroupMappingDo(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupTechnicianProperties.getProductGroupId(), 0));
        if (!userDataObject.isEmpty()) {
            Iterator aaaLogin = userDataObject.getRows("AaaLogin");
            while (aaaLogin.hasNext()) {
                Row aaaLoginRow = (Row) aaaLogin.next();
                if (technicianProperties == null) {
                    technicianProperties = new TechnicianProperties();
                }
                technicianProperties.addIndividualTechnician((Long) aaaLoginRow.get("USER_ID"), (String) aaaLoginRow.get("NAME"), (String) aaaLoginRow.get("DOMAINNAME"));
            }
        }
        return technicianProperties;
    }

    /**
     * Returns null when no group has this GUID. When several rows match, the first row's
     * CREATED_USER_ID is returned.
     */
    public static Long getCreatedUserId(String groupGUID) throws Exception {
        DataObject dataObject = DBUtil.getDataObject("FwTechnicianGroupDetails", "GROUP_GUID", groupGUID);
        if (!dataObject.isEmpty()) {
            return (Long) dataObject.getFirstRow("FwTechnicianGroupDetails").get("CREATED_USER_ID");
        }
        return null;
    }

    /**
     * Objects are compared as key-sorted maps and arrays as sets, so neither key order nor element
     * order nor duplicates affect equality. Mixed or other types fall back to Objects.equals.
     */
    public static boolean areDelegationsOrRolesEqual(Object oldDelegationsOrRoles, Object newDelegationsOrRoles) {
        if (oldDelegationsOrRoles instanceof JSONObject && newDelegationsOrRoles instanceof JSONObject) {
            return jsonObjectToSortedMap((JSONObject) oldDelegationsOrRoles).equals(jsonObjectToSortedMap((JSONObject) newDelegationsOrRoles));
        } else if (oldDelegationsOrRoles instanceof JSONArray && newDelegationsOrRoles instanceof JSONArray) {
            // Example: ["A", "B", "A"] equals ["B", "A"] here, because both become the set {A, B}.
            return new HashSet<>(jsonArrayToList((JSONArray) oldDelegationsOrRoles)).equals(new HashSet<>(jsonArrayToList((JSONArray) newDelegationsOrRoles)));
        } else {
            return Objects.equals(oldDelegationsOrRoles, newDelegationsOrRoles);
        }
    }

    private static Map<String, Object> jsonObjectToSortedMap(JSONObject jsonObject) {
        Map<String, Object> map = new TreeMap<>();
        for (String key : jsonObject.keySet()) {
            // Scalar values are kept as they are and compared with equals, so a number 5 and a
            // string "5" under the same key still differ.
            Object val = jsonObject.get(key);
            if (val instanceof JSONObject) {
                map.put(key, jsonObjectToSortedMap((JSONObject) val));
            } else if (val instanceof JSONArray) {
                // Nested arrays become sets, so ordering inside role and delegation lists is
                // ignored at every depth.
                map.put(key, new HashSet<>(jsonArrayToList((JSONArray) val)));
            } else {
                map.put(key, val);
            }
        }
        return map;
    }

    /**
     * The list keeps order and duplicates. Callers that want set semantics wrap the result in a
     * HashSet, as areDelegationsOrRolesEqual and jsonObjectToSortedMap do.
     */
    private static List<Object> jsonArrayToList(JSONArray jsonArray) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object val = jsonArray.get(i);
            if (val instanceof JSONObject) {
                list.add(jsonObjectToSortedMap((JSONObject) val));
            } else if (val instanceof JSONArray) {
                list.add(new HashSet(jsonArrayToList((JSONArray) val)));
            } else {
                list.add(val);
            }
        }
        return list;
    }

    /**
     * Drops the role ids and keeps only the names, so stored roles can be compared with request
     * role names. Example: {"3": "Admin", "7": "Viewer"} gives ["Admin", "Viewer"], in the
     * JSONObject's key iteration order.
     */
    public static JSONArray transformRolesJSON(JSONObject rolesJSON) {
        JSONArray roleNames = new JSONArray();
        for (String key : rolesJSON.keySet()) {
            roleNames.put(rolesJSON.getString(key));
        }
        return roleNames;
    }

    /**
     * Reshapes stored delegations into the request shape used by isTechnicianOperationHandled.
     * Example: {"OU": [{"id": "5", "name": "X", "delegatedRoleNames": ["R"]}]} becomes {"OU":
     * [{"X": ["R"]}]}, and {"OU": [{"id": "5", "name": "X"}]} becomes {"OU": ["X"]}.
     */
    public static JSONObject transformDelegationJSON(JSONObject delegationJSON) {
        JSONObject transformedJson = new JSONObject();

        // How a type is reshaped depends on the first entry only. With delegatedRoleNames, each
        // entry becomes {name: roleNames}; with a name, only the names are kept; otherwise the
        // array is copied unchanged.
        for (String delegationType : delegationJSON.keySet()) {
            JSONArray delegations = delegationJSON.getJSONArray(delegationType);
            if (delegations.length() > 0) {
                JSONObject firstItem = delegations.getJSONObject(0);
                if (firstItem.has("delegatedRoleNames")) {
                    JSONArray transformedArray = new JSONArray();
                    for (int i = 0; i < delegations.length(); i++) {
                        JSONObject domainEntry = delegations.getJSONObject(i);
                        // When the first entry has delegatedRoleNames, every entry of that type
                        // must have name and delegatedRoleNames, or getString and getJSONArray
                        // throw.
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
     * userDataObject must hold an AaaLogin row, whose first row supplies the name and domain. The
     * same DataObject also supplies the user's groups. The return value is
     * isTechnicianOperationHandled's answer for productId against the rebuilt component details.
     */
    public static boolean handleGroupTechnicianSync(Long userId, Long productId, JSONArray roleDetails, JSONObject delegationDetails, DataObject userDataObject, boolean isUserExists) throws Exception {
        boolean isRemoved = false;
        Row userRow = userDataObject.getFirstRow("AaaLogin");
        ArrayList<Properties> userAssociatedGroups = getUserAssociatedGroups((String) userRow.get("NAME"), (String) userRow.get("DOMAINNAME"), userDataObject);
        TechnicianProperties technicianProperties = CentralisedTechnicianGroupHandler.getTechnicianProperties((String) userRow.get("NAME"), (String) userRow.get("DOMAINNAME"), userAssociatedGroups, userDataObject);
        JSONArray componentDetails = technicianProperties.getComponentDelegationDetails();
        isRemoved = isTechnicianOperationHandled(productId, roleDetails, delegationDetails, componentDetails, technicianProperties, isUserExists);
        return isRemoved;
    }

    /**
     * Compares the requested roles and delegations for one product with what the groups give.
     * Example: groups give roles {"3": "Admin"} for product 10. A request with roles ["Admin"] and
     * null delegations matches, so the result is false. A request with ["Admin", "Viewer"]
     * differs, so the entry is removed and the result is true.
     */
    public static boolean isTechnicianOperationHandled(Long productId, JSONArray roleDetails, JSONObject delegationDetails, JSONArray componentDetails, TechnicianProperties technicianProperties, boolean isUserExists) throws Exception {
        boolean operationHandled = false;
        boolean isNewProduct = true;
        // Iterates from the end so that componentDetails.remove(index) cannot skip an element. The
        // loop stops at the first entry whose PRODUCT_ID matches.
        for (int index = componentDetails.length() - 1; index >= 0; index--) {
            JSONObject componentDetail = componentDetails.getJSONObject(index);
            // optLong parses the string PRODUCT_ID and returns 0 when it is absent. productId is
            // unboxed for the comparison, so it must not be null.
            if (componentDetail.optLong("PRODUCT_ID") == productId) {
                isNewProduct = false;
                // Null roles together with null delegations marks the product for deletion in
                // place instead of removing its entry.
                if (roleDetails == null && delegationDetails == null) {
                    componentDetail.put("OPERATION", "DELETE");
                    operationHandled = true;
                } else {
                    // An empty role array is treated like "no change requested", so it never
                    // triggers an update on its own.
                    if (roleDetails != null && roleDetails.length() > 0) {
                        JSONArray oldRolesJSON = transformRolesJSON(componentDetail.getJSONObject("roles"));
                        if (!areDelegationsOrRolesEqual(oldRolesJSON, roleDetails)) {
                            operationHandled = true;
                        }
                    }
                    if (delegationDetails != null) {
                        JSONObject oldDelegationsJSON = transformDelegationJSON(componentDetail.getJSONObject("delegations"));
                        if (!areDelegationsOrRolesEqual(oldDelegationsJSON, delegationDetails)) {
                            operationHandled = true;
                        }
                    }
                    // A changed product is dropped from componentDetails, so the caller no longer
                    // treats it as group-managed for that product.
                    if (operationHandled) {
                        componentDetails.remove(index);
                    }
                }
                break;
            }
        }

        // On any change, or when the product is not among the group's products, every technician
        // is demoted from group technician to OTHER_AUTHENTICATION. They are pushed to the parent
        // product only if the user already exists.
        if (operationHandled || isNewProduct) {
            for(TechnicianProperties.IndividualTechnicianProperties tech : technicianProperties.getTechnicianDetails()) {
                tech.setGroupTechnician(false);
            }
            technicianProperties.setAuthType("OTHER_AUTHENTICATION");
            if(isUserExists) {
                CentralisedTechnicianHandler.addCentralisedTechnicianToParentProduct(technicianProperties, new HashSet<>(), new JSONObject(), I18N.getInstance().getBundle(), false);
            }
        }
        // True means the product was changed, deleted or not among the group products, and the
        // technicians were demoted. False means the request matches what the groups already give.
        return operationHandled || isNewProduct;
    }

    /**
     * Clearing the field makes the next getDefaultGroupID call reload the default group rows from
     * the database.
     */
    public static void resetDefaultGroupDO() {
        defaultGroupDo = null;
    }

    public static Long getDefaultGroupID(String groupName) throws DataAccessException {
        // Default groups are cached until resetDefaultGroupDO is called. An unknown name makes
        // getRow return no row, which leads to a NullPointerException.
        if (defaultGroupDo == null) {
            defaultGroupDo = DBUtil.getDataObject("FwTechnicianGroupDetails", "IS_DEFAULT", Boolean.valueOf(true));
        }
        return (Long) defaultGroupDo.getRow("FwTechnicianGroupDetails", new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_NAME"), groupName, 0)).get("GROUP_ID");
    }

    /**
     * Collects USER_IDs from the AaaUser rows of the mapping fetch for all listed groups, so a
     * user who is a member of several of them is read from the DataObject's user rows.
     */
    public static JSONArray getTechnicianID(JSONArray groupID) throws DataAccessException {
        JSONArray technicianId = new JSONArray();
        DataObject dataObject = getTechnicianGroupMappingDo(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), com.calvodex.ads.fw.common.util.JSONUtil.toLongArray(groupID), 8));
        Iterator iterator = dataObject.getRows("AaaUser");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            technicianId.put((Long) row.get("USER_ID"));
        }
        return technicianId;
    }

    /**
     * The HashSet drops repeated GROUP_IDs, so the array has no duplicates and no defined order. A
     * user with no membership gets an empty array.
     */
    public static Long[] getTechnicianGroupIds(Long userId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupVsUser"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("FwTechnicianGroupVsUser", "USER_ID"), userId, 0));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        Set<Long> groupIds = new HashSet<>();
        Iterator iterator = dataObject.getRows("FwTechnicianGroupVsUser");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            groupIds.add((Long) row.get("GROUP_ID"));
        }
        return groupIds.toArray(new Long[0]);
    }

    /**
     * Returns, per GROUP_ID, the group name, GUID, the domain name resolved from DOMAIN_ID, and
     * the type name that TechnicianGroup.getGroupName derives from the same DataObject.
     * addQueryDetails adds the type-specific joins to the query whose result getGroupName reads.
     */
    public static Map<Long, Map<String, String>> getGroupDetails(JSONArray groupIds) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
        TechnicianGroup.addQueryDetails(selectQuery);
        selectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), JSONUtil.toLongArray(groupIds), 8));
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        Map<Long, Map<String, String>> groupDetails = new HashMap<>();
        Iterator groupDetailIterator = dataObject.getRows("FwTechnicianGroupDetails");
        while (groupDetailIterator.hasNext()) {
            Row row = (Row) groupDetailIterator.next();
            HashMap<String, String> groupMap = new HashMap<>();
            groupMap.put("GROUP_NAME", (String) row.get("GROUP_NAME"));
            groupMap.put("domainName", ADSDomainHandler.getDomainName((Long) row.get("DOMAIN_ID")));
            groupMap.put("groupType", TechnicianGroup.getGroupName(dataObject, (Long) row.get("GROUP_ID")));
            groupMap.put("GROUP_GUID", (String) row.get("GROUP_GUID"));
            groupDetails.put((Long) row.get("GROUP_ID"), groupMap);
        }
        return groupDetails;
    }

    public static void updateTechnicianComponentDetails(TechnicianProperties technicianProperties, TechnicianProperties.IndividualTechnicianProperties technician) throws Exception {

    }

    public static void removeGroupTechnicianEntries(TechnicianProperties.IndividualTechnicianProperties technician) throws Exception {
        // Removes every group technician and group user mapping for this user, across all of their
        // groups.
        DataObject dataObject = getActiveTechnicianGroupMappingForUsers(new Long[]{technician.getUserID()});
        // Deleting with a null criteria marks every row of the table in this DataObject. The
        // single update below then removes both kinds of mapping rows together.
        dataObject.deleteRows("FwTechnicianGroupVsTechnician", (Criteria) null);
        dataObject.deleteRows("FwTechnicianGroupVsUser", (Criteria) null);
        CommonUtil.getPersistence().update(dataObject);
    }

    /**
     * True when the current session user from UserHandler has at least one membership row in any
     * of groupIds. The count of matching FwTechnicianGroupVsUser rows decides.
     */
    public static boolean isLoggedInGroup(Long[] groupIds) {
        Criteria criteria = new Criteria(Column.getColumn("FwTechnicianGroupVsUser", "GROUP_ID"), groupIds, 8);
        criteria = criteria.and(new Criteria(Column.getColumn("FwTechnicianGroupVsUser", "USER_ID"), UserHandler.getUserId(), 0));
        return DBUtil.getCount("FwTechnicianGroupVsUser", criteria) > 0L;
    }

    /**
     * Lists every delegation available to a product, grouped by delegation type, as {TYPE: [{name,
     * id}]}. id is stored as a Long here, while getComponentDelegationRoles stores ids as strings.
     * getComponentDelegationRoles uses this list when a select-all product has no explicit
     * delegations.
     */
    public static JSONObject getComponentDelegationDetail(Long productId) throws DataAccessException {
        JSONObject delegations = new JSONObject();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSDelegationTypes"));
        selectQuery.addJoin(new Join("ADSDelegationTypes", "ADSTechnicianDelegations", new String[]{"DELEGATION_TYPE_ID"}, new String[]{"DELEGATION_TYPE_ID"}, 1));
        selectQuery.addJoin(new Join("ADSTechnicianDelegations", "ADSTechnicianDelegationVsProducts", new String[]{"DELEGATION_ID"}, new String[]{"DELEGATION_ID"}, 1));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSTechnicianDelegationVsProducts", "PRODUCT_ID"), productId, 0));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        Iterator iterator = dataObject.getRows("ADSDelegationTypes");
        while(iterator.hasNext()) {
            Row row = (Row) iterator.next();
            JSONArray delegationDetais = new JSONArray();
            delegations.put((String) row.get("DELEGATION_TYPE"), delegationDetais);
            // getRows with the type row returns only the delegations related to that type, so each
            // type key holds its own list.
            Iterator delIterator = dataObject.getRows("ADSTechnicianDelegations", row);
            while(delIterator.hasNext()) {
                Row delRow = (Row) delIterator.next();
                JSONObject delegation = new JSONObject();
                delegation.put("name", (String) delRow.get("DELEGATION_ENTRY"));
                delegation.put("id", (Long) delRow.get("DELEGATION_ID"));
                delegationDetais.put(delegation);
            }
        }
        return delegations;
    }

    // Asynchronously records each technician's failed product operations so they can be retried later
    public static void updateGroupTechnicianFailureResponse(JSONObject componentResponse, TechnicianProperties technicianProperties, HashMap<String, HashSet> usernameVsProductSet, ADSResourceBundle adsResourceBundle, String action, boolean isGroupUser) {
        // Runs on the common ForkJoin pool, so callers return before anything is written, and
        // exceptions are only logged.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // The task reads technicianProperties when it runs, not when it is scheduled,
                    // so changes the caller makes after scheduling are seen here.
                    JSONArray componentDelegations = technicianProperties.getComponentDelegationDetails();
                    JSONArray technicianJSONArray = technicianProperties.getTechnicianDetailsInJSON();
                    JSONArray userList = new JSONArray();
                    // Flattens the userList arrays of every entry in the technician JSON into one
                    // list of names, dropping which entry each name came from.
                    for (int i = 0; i < technicianJSONArray.length(); i++) {
                        JSONArray userObjectArray = technicianJSONArray.optJSONObject(i, new JSONObject()).optJSONArray("userList", new JSONArray());
                        for(Object userName : userObjectArray) {
                            userList.put(userName.toString());
                        }
                    }
                    JSONObject finalObject = new JSONObject();
                    String userName = "";
                    // One response object is built per user name; the same componentResponse is
                    // scanned for each user, and the user's errors are matched by name.
                    for (int j = 0; j < userList.length(); j++) {
                        Iterator<String> productIterator = componentResponse.keys();
                        JSONObject productDataObject = new JSONObject();
                        JSONArray delegationsToRetry = new JSONArray();
                        JSONArray actionsToRetry = new JSONArray();
                        JSONArray succeededProducts = new JSONArray();
                        while (productIterator.hasNext()) {
                            String productName = productIterator.next();
                            // With no action, the product's full component delegation entry is
                            // queued for retry. With an action, a {productId: action} pair is
                            // queued instead. This happens for every product in the response, and
                            // succeeded products are filtered out later.
                            if (action == null) {
                                // Finds the component delegation entry whose string PRODUCT_ID
                                // equals this response key's product id. An unknown product name
                                // queues nothing.
                                Optional.ofNullable(CommonUtil.getProductId(productName)).map(Object::toString)
                                        .flatMap(productId ->
                                                IntStream.range(0, componentDelegations.length()).mapToObj(componentDelegations::getJSONObject)
                                                        .filter(obj1 -> productId.equals(obj1.optString("PRODUCT_ID")))
                                                        .findFirst())
                                        .ifPresent(obj1 -> delegationsToRetry.put(obj1));
                            } else {
                                JSONObject actionObj = new JSONObject();
                                // Here an unknown product name makes requireNonNull throw
                                // NullPointerException. The outer catch logs it and the task stops
                                // before writing any rows.
                                actionObj.put(Objects.requireNonNull(com.calvodex.ads.fw.common.util.CommonUtil.getProductId(productName)).toString(), action);
                                actionsToRetry.put(actionObj);
                            }
                            JSONObject productResponse = componentResponse.getJSONObject(productName).getJSONObject("RESPONSE");
                            // Any product without STATUS SUCCESS counts as failed, including one
                            // with no STATUS at all.
                            if (!productResponse.optString("STATUS").equals("SUCCESS")) {
                                // A MESSAGE array holds per-user messages nested under each
                                // entry's own MESSAGE array. Without it, the product has one
                                // product-wide error, handled in the else branch.
                                if (productResponse.has("MESSAGE") && productResponse.optJSONArray("MESSAGE") != null) {
                                    JSONArray ErrorMessageJSON = productResponse.optJSONArray("MESSAGE");
                                    for (int k = 0; k < ErrorMessageJSON.length(); k++) {
                                        JSONObject messageJSONObject = new JSONObject();
                                        JSONObject errorJSON = ErrorMessageJSON.getJSONObject(k);
                                        JSONArray userErrorMessageArray = errorJSON.optJSONArray("MESSAGE");
                                        for (int i = 0; i < userErrorMessageArray.length(); i++) {
                                            JSONObject userJSON = userErrorMessageArray.getJSONObject(i);
                                            userName = userJSON.optString("userName");
                                            // A message counts for this user when its name matches
                                            // case-insensitively, or when it is a single "All
                                            // Selected" entry for a product that
                                            // usernameVsProductSet lists under that key. Only the
                                            // first matching message per error entry is kept.
                                            if (userName.equalsIgnoreCase(userList.get(j).toString()) || (userErrorMessageArray.length() == 1 && userName.equals("All Selected") && usernameVsProductSet.containsKey(userName) && usernameVsProductSet.get(userName).contains(com.calvodex.ads.fw.common.util.CommonUtil.getProductId(productName)))) {
                                                String errorCode = userJSON.optString("ERROR_CODE", "HDT003");
                                                String errorMessage = userJSON.optString("MESSAGE", null);
                                                messageJSONObject.put("ERROR_CODE", errorCode);
                                                messageJSONObject.put("MESSAGE", errorMessage);
                                                // Results are keyed by product name, so a later
                                                // matching error entry for the same product replaces
                                                // an earlier one.
                                                productDataObject.put(productName, messageJSONObject);
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    // A product-wide error applies to every user in the list. Its
                                    // message is resolved through TechnicianUtil.getErrorMessage
                                    // with the bundle, whereas per-user messages are stored as
                                    // received.
                                    String errorCode = productResponse.optString("ERROR_CODE", "HDT003");
                                    String errorMessage = productResponse.optString("MESSAGE", null);
                                    errorMessage = TechnicianUtil.getErrorMessage(errorCode, errorMessage, adsResourceBundle);
                                    JSONObject errorJSONObject = new JSONObject();
                                    errorJSONObject.put("MESSAGE", errorMessage);
                                    productDataObject.put(productName, errorJSONObject);
                                }
                            } else {
                                // The names of succeeded products are kept so their stored errors
                                // and pending retries can be cleared during the merge below.
                                succeededProducts.put(productName);
                            }
                        }
                        JSONObject responseObject = new JSONObject();
                        responseObject.put("COMPONENT_RESPONSE", productDataObject);
                        responseObject.put("productDelegations", delegationsToRetry);
                        responseObject.put("succeededProducts", succeededProducts);
                        responseObject.put("productActions", actionsToRetry);
                        // Records the acting user, or the default admin when no user is set in the
                        // current context.
                        responseObject.put("USER_ID", UserHandler.getUserId() == null ? TechnicianUtil.getDefaultAdminuserId() : UserHandler.getUserId());
                        finalObject.put((String) userList.get(j), responseObject);
                    }

                    // Each technician is persisted in its own try block, so one failure does not
                    // stop the others.
                    for (int i = 0; i < userList.length(); i++) {
                        String technicianName = userList.get(i).toString();
                        try {
                            JSONObject statusObject = finalObject.optJSONObject(technicianName);
                            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FWTechnicianFailureStatus"));
                            selectQuery.addJoin(new Join("FWTechnicianFailureStatus", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
                            selectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
                            selectQuery.addSelectColumn(Column.getColumn("AaaUser", "*"));
                            selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
                            selectQuery.addSelectColumn(Column.getColumn("FWTechnicianFailureStatus", "*"));
                            selectQuery.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), technicianName, 0));
                            // Both lookups filter by login name only, with no domain, matching the
                            // flattened name list built above.
                            DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
                            DataObject userDataObject = CommonUtil.getPersistenceLite().get("AaaUser", new Criteria(Column.getColumn("AaaLogin", "NAME"), technicianName, 0));
                            // A user who cannot be found throws here, and the per-user catch below
                            // logs it and moves on to the next technician.
                            if (userDataObject == null) {
                                throw new Exception(technicianName + " does not exist");
                            }
                            Row userRow = userDataObject.getFirstRow("AaaUser");
                            Long userId = (Long) userRow.get("USER_ID");
                            JSONObject componentResponseFromReq = statusObject.optJSONObject("COMPONENT_RESPONSE", new JSONObject());
                            JSONArray productDelegationsFromReq = statusObject.optJSONArray("productDelegations", new JSONArray());
                            JSONArray actionObjectFromReq = statusObject.optJSONArray("productActions", new JSONArray());
                            JSONArray succeededProducts = statusObject.optJSONArray("succeededProducts", new JSONArray());
                            // The failure row related to this user's AaaUser row, or null when the
                            // user has none yet, which selects the create branch below.
                            Row failureStatusRow = dataObject.getRow("FWTechnicianFailureStatus", userRow);
                            boolean isNew = false;
                            boolean deleteRow = false;
                            boolean preventUpdate = false;
                            if (failureStatusRow != null) {
                                // STATUS is read back as JSON text and parsed. Example for the
                                // error merge: stored {P1: e1, P2: e2}, request {P2: e2'} and
                                // succeeded [P1] give {P1: e1, P2: e2'} after the copy and then
                                // {P2: e2'} after the removal.
                                JSONObject statusFromDB = new JSONObject((String) failureStatusRow.get("STATUS"));
                                JSONObject componentResponseFromDB = statusFromDB.optJSONObject("COMPONENT_RESPONSE", new JSONObject());
                                JSONArray productDelegationsFromDB = statusFromDB.optJSONArray("productDelegations", new JSONArray());
                                JSONArray actionObjectFromDB = statusFromDB.optJSONArray("productActions", new JSONArray());
                                // Merge order matters: request errors overwrite stored errors per
                                // product first, and only then are products that have now
                                // succeeded removed. Reversing the two steps would bring back
                                // errors for products that just passed.
                                componentResponseFromReq.keySet().forEach(k1 -> componentResponseFromDB.put(k1, componentResponseFromReq.get(k1)));
                                succeededProducts.forEach(p -> componentResponseFromDB.remove((String) p));
                                // Each action entry is a one-key object keyed by product id; a
                                // stored entry for the same product is replaced in place,
                                // otherwise the new entry is appended.
                                actionObjectFromReq.forEach(obj1 -> {
                                    JSONObject newObj = (JSONObject) obj1;
                                    String productId = newObj.keys().next();
                                    OptionalInt match = IntStream.range(0, actionObjectFromDB.length()).filter(index1 -> {
                                        JSONObject existingObj = actionObjectFromDB.getJSONObject(index1);
                                        String existingProductId = existingObj.keys().next();
                                        return existingProductId.equals(productId);
                                    }).findFirst();

                                    if (match.isPresent()) {
                                        // put at an existing index replaces that element of the
                                        // JSONArray, so the stored entry for the product is
                                        // overwritten in place.
                                        actionObjectFromDB.put(match.getAsInt(), newObj);
                                    } else {
                                        actionObjectFromDB.put(newObj);
                                    }
                                });
                                // Stored delegation entries are matched by their PRODUCT_ID string
                                // and replaced, so each product keeps at most one pending
                                // delegation entry.
                                productDelegationsFromReq.forEach(productDelegation -> {
                                    JSONObject newObj = (JSONObject) productDelegation;
                                    String productId = newObj.getString("PRODUCT_ID");
                                    OptionalInt match = IntStream.range(0, productDelegationsFromDB.length()).filter(index1 -> productDelegationsFromDB.getJSONObject(index1).getString("PRODUCT_ID").equals(productId)).findFirst();
                                    if (match.isPresent()) {
                                        productDelegationsFromDB.put(match.getAsInt(), newObj);
                                    } else {
                                        productDelegationsFromDB.put(newObj);
                                    }
                                });
                                // With no action, the first pending delegation entry of each
                                // succeeded product is removed and action entries are left alone.
                                // With an action, only action entries of succeeded products are
                                // pruned.
                                if (action == null) {
                                    succeededProducts.forEach(productNameObj -> {
                                        String productId = String.valueOf(CommonUtil.getProductId((String) productNameObj));
                                        IntStream.range(0, productDelegationsFromDB.length())
                                                .filter(index1 -> productDelegationsFromDB.getJSONObject(index1).getString("PRODUCT_ID").equals(productId))
                                                .findFirst()
                                                .ifPresent(index1 -> productDelegationsFromDB.remove(index1));
                                    });
                                } else {
                                    // Walks backwards so that removing an entry does not shift the
                                    // indexes still to be visited.
                                    for (int index = actionObjectFromDB.length() - 1; index >= 0; index--) {
                                        JSONObject obj = actionObjectFromDB.getJSONObject(index);
                                        String keyInObj = obj.keys().next();
                                        boolean matchFound = IntStream.range(0, succeededProducts.length())
                                                .anyMatch(j1 -> keyInObj.equals(String.valueOf(CommonUtil.getProductId(succeededProducts.getString(j1)))));
                                        if (matchFound) {
                                            actionObjectFromDB.remove(index);
                                        }
                                    }
                                }
                                // When no delegation retries and no action retries remain after
                                // the merge, the existing failure row is deleted rather than
                                // rewritten.
                                if (productDelegationsFromDB.isEmpty() && actionObjectFromDB.isEmpty()) {
                                    deleteRow = true;
                                    preventUpdate = true;
                                }
                                statusObject.put("COMPONENT_RESPONSE", componentResponseFromDB);
                                statusObject.put("productDelegations", productDelegationsFromDB);
                                statusObject.put("productActions", actionObjectFromDB);
                            } else {
                                failureStatusRow = new Row("FWTechnicianFailureStatus");
                                isNew = true;
                                // For a new row, the request's own lists are pruned the same way
                                // as the stored lists above: delegation entries when action is
                                // null, action entries otherwise.
                                if (action == null) {
                                    succeededProducts.forEach(productNameObj -> {
                                        String productId = String.valueOf(CommonUtil.getProductId((String) productNameObj));
                                        IntStream.range(0, productDelegationsFromReq.length())
                                                .filter(index -> productDelegationsFromReq.getJSONObject(index).getString("PRODUCT_ID").equals(productId))
                                                .findFirst()
                                                .ifPresent(index -> productDelegationsFromReq.remove(index));
                                    });
                                } else {
                                    for (int index = actionObjectFromReq.length() - 1; index >= 0; index--) {
                                        JSONObject obj = actionObjectFromReq.getJSONObject(index);
                                        String keyInObj = obj.keys().next();
                                        boolean matchFound = IntStream.range(0, succeededProducts.length())
                                                .anyMatch(j1 -> keyInObj.equals(String.valueOf(CommonUtil.getProductId(succeededProducts.getString(j1)))));
                                        if (matchFound) {
                                            actionObjectFromReq.remove(index);
                                        }
                                    }
                                }
                                // A new row with nothing left to retry is marked so nothing is
                                // written, unless the caller is a group user, in which case the
                                // row is still inserted.
                                if (productDelegationsFromReq.isEmpty() && actionObjectFromReq.isEmpty()) {
                                    preventUpdate = true;
                                }
                                statusObject.put("productDelegations", productDelegationsFromReq);
                                statusObject.put("productActions", actionObjectFromReq);
                            }
                            // succeededProducts is only a working list for the merge, so it is not
                            // stored in STATUS.
                            statusObject.remove("succeededProducts");
                            failureStatusRow.set("USER_ID", userId);
                            failureStatusRow.set("STATUS", statusObject);
                            // Failure rows are inserted only for group users; for others a row is
                            // written only when one already exists and still holds retries. If
                            // both pending lists are empty, the row is deleted instead of updated.
                            if(isGroupUser || (!isNew && !preventUpdate)) {
                                if(isNew) {
                                    dataObject = new WritableDataObject();
                                    dataObject.addRow(failureStatusRow);
                                } else {
                                    dataObject.updateRow(failureStatusRow);
                                }
                            }
                            // An existing row whose pending lists are both empty is deleted.
                            // preventUpdate has already kept it from being marked as updated.
                            if(deleteRow) {
                                dataObject.deleteRow(failureStatusRow);
                            }
                            // Writes the DataObject in one call: an insert for a new row, a change
                            // or deletion for an existing one, or nothing pending when neither
                            // branch touched it.
                            CommonUtil.getPersistenceLite().update(dataObject);
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception occurred while updating response in technician status table for user", new Object[]{technicianName});
                            logger.log(Level.SEVERE, "Exception : ", e);
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception occurred while updating response in technician status table", e);
                }

            }
        };
        CompletableFuture.runAsync(task);
    }

    /**
     * The method use to fetch all parent entries delegation and roles details
     *
     * @param userAssociatedGroups groups the user belongs to
     * @return group GUID and its delegation details
     */

    public static HashMap<String, HashMap> getParentDelegationDetails(ArrayList<Properties> userAssociatedGroups,DataObject dataObject , Long userId, boolean excludeDisabledMappings, boolean excludeNewMappings, boolean excludeNewProducts, TechnicianProperties technicianProperties) throws Exception {

        // Filtered form of getParentDelegationDetails. userId picks the user's own slice of
        // dataObject, whose FwTechnicianGroupVsUser rows show which memberships already exist. The
        // flags drop disabled or new memberships, and each kept group's GROUP_ID is recorded in
        // technicianProperties for the current product.
        HashMap<String, HashMap> roleDelegationDetails = new HashMap<>();
        // With excludeNewProducts and no user id, no kept group can be determined, so an empty map
        // is returned before any lookup.
        if(excludeNewProducts && userId == null){
            return roleDelegationDetails;
        }

        // The empty default makes the membership lookups below return null when userId is null or
        // the user is not in dataObject, so every group then counts as a new mapping.
        DataObject userDataObject = new WritableDataObject();

        if(userId != null){
            Row row = dataObject.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, Criteria.EQUAL));
            if(row != null){
                // Takes a slice of the rows related to this user, so membership checks see only
                // the user's own FwTechnicianGroupVsUser rows.
                userDataObject = dataObject.getDataObject(dataObject.getTableNames(),row);
            }
        }

        // Multi-role selection is checked for the current product, and it decides whether the loop
        // stops after the first kept group.
        boolean isMultiRole = TechnicianUtil.getProductDelegationDetails(CommonUtil.getProductId()).getBoolean("IS_MULTI_ROLE_SELECTION");
        for (Properties properties : userAssociatedGroups) {
            HashMap<String, Set> delegationDetails = new HashMap<>();
            HashMap<String, HashMap> roleDelegation = new HashMap<>();

            Criteria groupCriteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_GUID"), properties.getProperty("OBJECT_GUID"), Criteria.EQUAL);
            Row groupRow = dataObject.getRow("FwTechnicianGroupDetails",groupCriteria);
            Row groupVsUserRow = userDataObject.getRow("FwTechnicianGroupVsUser",groupCriteria);

            // Example: a disabled group the user already belongs to is kept when
            // excludeDisabledMappings is false and skipped when it is true. A disabled group the
            // user is not yet in is skipped either way.
            if((excludeDisabledMappings || groupVsUserRow == null) && !(Boolean) dataObject.getRow("FwTechnicianGroupDetails", groupCriteria).get("GROUP_STATUS")){
                continue;
            }

            // A group the user has no membership row for is skipped when new mappings are
            // excluded, whatever its status.
            if(excludeNewMappings && groupVsUserRow == null){
                continue;
            }


            if (!dataObject.isEmpty()) {
                // Overall Delegation
                delegationDetails = new HashMap<>();
                delegationDetails.put("DELEGATION", getTechnicianGroupDelegationImpl().getDelegationIds(dataObject, properties.getProperty("OBJECT_GUID")));
                Iterator iterator = dataObject.getRows("FwTechnicianGroupVsADSRoles", groupCriteria);
                Set<Long> roleList = new HashSet<>();
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    roleList.add((Long) row.get("ROLE_ID"));
                }
                delegationDetails.put("ROLES", roleList);

            }
            roleDelegationDetails.put(properties.getProperty("OBJECT_GUID"), delegationDetails);
            // Records the current product against this group's GROUP_ID. In single-role mode only
            // the first kept group reaches this line before the break.
            // addComponentDelegationsToTechnician records TECHNICIANGROUP_ID values instead.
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
     * Filtered form of getComponentDelegationRoles. It builds the same per-product JSON in two
     * passes, first over the user's own slice of groupDataObject and then over the whole
     * DataObject. For single-role products, groups the user is already mapped through therefore
     * win over the others.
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

        Map<Long, Long> roleVsIdMap = new HashMap<>();

        Iterator componentRolesIterator = groupDataObject.getRows("FwTechnicianGroupVsComponentRoles");

        while (componentRolesIterator.hasNext()){
            Row groupComponentRoles = (Row) componentRolesIterator.next();
            roleVsIdMap.put((Long) groupComponentRoles.get("TECHNICIANGROUP_VS_ROLE"), (Long) groupComponentRoles.get("COMPONENT_ROLE_ID"));
        }

        // Existing products come from the user's slice, so only products the user holds through
        // rows present in groupDataObject count here.
        Iterator iterator = userDataObject.getRows("ADSTechnicianVsProducts");

        Set<Long> existingProducts = new HashSet<>();


        while (iterator.hasNext()){
            Row row = (Row) iterator.next();
            existingProducts.add((Long) row.get("PRODUCT_ID"));
        }

        // The fallback query runs only when the slice had no product rows and a user id was given,
        // so a user in no group still gets UPDATE for products held directly.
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

        JSONObject commonRoles = new JSONObject();

        // An empty groupDataObject returns the empty array, but only after the product lookup
        // above has already run.
        if(groupDataObject.isEmpty()){
            return componentDetailArray;
        } else {

            Iterator adsComponentRolesIterator = groupDataObject.getRows("ADSComponentRoles");

            while (adsComponentRolesIterator.hasNext()) {
                Row row = (Row) adsComponentRolesIterator.next();
                commonRoles.put(String.valueOf(row.get("COMPONENT_ROLE_ID")), row.get("COMPONENT_ROLE_NAME"));
            }

            // First pass: the user's own group rows fill entries first and record their
            // product-to-group pairs in technicianProperties.
            addComponentDelegationsToTechnician(userDataObject, excludeDisabledMappings, excludeNewMappings, excludeNewProducts, technicianProperties, existingProducts, componentDetailArray, roleVsIdMap, commonRoles);

            // Second pass over all groups: pairs recorded in the first pass are skipped, so the
            // user's groups are not added twice, and other groups fill in the remaining products
            // or roles.
            addComponentDelegationsToTechnician(groupDataObject, excludeDisabledMappings, excludeNewMappings, excludeNewProducts, technicianProperties, existingProducts, componentDetailArray, roleVsIdMap, commonRoles);

        }
        return componentDetailArray;
    }

    /**
     * Shared body of the filtered build. It walks each group row of dataObject and skips
     * group-product rows by the filter flags. It then merges roles and delegations into
     * componentDetailArray per product and records each used pair in technicianProperties.
     * technicianProperties is queried for every product row, so callers pass a non-null instance.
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
                Row technicianGroupVsTechnician = dataObject.getRow("FwTechnicianGroupVsTechnician", groupVsProduct);
                Long productID = (Long) groupVsProduct.get("PRODUCT_ID");

                // A row is skipped when any of these holds: the product and group-product pair is
                // already recorded; the row is disabled and either disabled mappings are excluded
                // or there is no technician mapping; there is no technician mapping and new
                // mappings are excluded; or the user lacks the product and new products are
                // excluded.
                if(technicianProperties.isProductVsGroupExist(productID, (Long) groupVsProduct.get("TECHNICIANGROUP_ID")) || ((excludeDisabledMappings || technicianGroupVsTechnician == null) && !(Boolean) groupVsProduct.get("STATUS")) || (excludeNewMappings && technicianGroupVsTechnician == null) || (excludeNewProducts && !existingProducts.contains(productID))){
                    continue;
                }

                for (int i = 0; i < componentDetailArray.length(); i++) {
                    JSONObject componentObject = componentDetailArray.getJSONObject(i);
                    // Entries are merged per product across both passes. The string PRODUCT_ID is
                    // parsed by getLong and compared numerically with the unboxed productID.
                    if (componentObject.getLong("PRODUCT_ID") == productID) {
                        roles = componentObject.getJSONObject("roles");
                        delegations = componentObject.getJSONObject("delegations");
                        componentDetail = componentObject;
                        break;
                    }
                }

                JSONObject productDelegations = TechnicianUtil.getProductDelegationDetails(productID);

                // For single-role products, a product that already has roles takes no further
                // groups, whether those roles came from the user's own groups in the first pass or
                // from an earlier group.
                if(!roles.keySet().isEmpty() && !productDelegations.getBoolean("IS_MULTI_ROLE_SELECTION")){
                    continue;
                }

                // A new entry goes into the array before it is filled, so the roles and
                // delegations objects filled below are the ones the array holds.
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

                Iterator componentRoles = groupDataObject.getRows("ADSComponentRoles", roleCriteria);

                boolean isRoleAvailable = false;

                while (componentRoles.hasNext()) {
                    Row rolesRow = (Row) componentRoles.next();
                    roles.put(((Long) rolesRow.get("COMPONENT_ROLE_ID")).toString(), (String) rolesRow.get("COMPONENT_ROLE_NAME"));
                    isRoleAvailable = true;
                }


                //delegation group list

                boolean isAllDelegationProduct = TechnicianUtil.isSelectAllDelegationTypeProduct(productID);

                if(productDelegations.optString("DELEGATION_TYPE").equals("MULTI_LEVEL")){
                    List<String> delegationTypes = TechnicianUtil.getDelegationTypes(productID);

                    for(String delegation : delegationTypes){
                        delegations.put(delegation, new JSONArray());
                    }

                }

                // Delegations are walked within this group's slice and only for this group-product
                // row, matched by TECHNICIANGROUP_ID.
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

                        for(int i = 0; i< delegationTypeArray.length(); i++){
                            JSONObject delegationTypeObject = delegationTypeArray.getJSONObject(i);
                            if(delegationTypeObject.getLong("id") == (Long) delegation.get("DELEGATION_ID")){
                                delegationDetail = delegationTypeObject;
                                break;
                            }
                        }
                        // An empty detail means no entry with this DELEGATION_ID was found in the
                        // type array, so a new one is appended and then filled.
                        if(delegationDetail.isEmpty()) {
                            delegationTypeArray.put(delegationDetail);
                            delegationDetail.put("id", ((Long) delegation.get("DELEGATION_ID")).toString());
                            delegationDetail.put("name", (String) delegation.get("DELEGATION_ENTRY"));
                        }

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
                                // A role id that is already listed is skipped, keeping
                                // delegatedRoles and delegatedRoleNames aligned by index. The name
                                // falls back to commonRoles when the role is not among this
                                // product's roles.
                                if(!JSONUtil.hasObject(delegatedRole, roleId.toString())) {
                                    delegatedRole.put(roleId.toString());
                                    delegatedRoleName.put(roles.has(roleId.toString()) ? roles.getString(roleId.toString()) : commonRoles.getString(roleId.toString()));
                                }
                            }
                        }

                    }
                }
                // With no explicit delegations, a select-all product that has roles is reported as
                // fully delegated, using the product's complete list from
                // getComponentDelegationDetail.
                if(delegations.isEmpty() && isRoleAvailable && isAllDelegationProduct){
                    componentDetail.put("IS_ALL_DELEGATION_SELECTED", true);
                    componentDetail.put("delegations",getComponentDelegationDetail(productID));
                }
                if(technicianProperties != null) {
                    // Marks this product and group-product pair as used. The first skip condition
                    // reads it, so the same pair is not processed again in the second pass.
                    technicianProperties.setProductVsGroupId(productID, (Long) groupVsProduct.get("TECHNICIANGROUP_ID"));
                }
            }
        }
    }

    /**
     * Builds the technician for one user from their groups. getParentDelegationDetails gives
     * per-group role and delegation sets for the current product, and getComponentDelegationRoles
     * gives the per-product JSON. Both record product-to-group ids in a scratch
     * TechnicianProperties, which are copied onto the returned object.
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
        // Joins role and delegation ids over the groups in list order. For a single-role current
        // product, groups after the first one that contributed roles are skipped. Example: group A
        // with roles {1} and group B with roles {2} give {1, 2} with multi-role, and {1} with
        // single-role.
        for (Properties technicianGroup : userAssociatedGroups) {
            if (!roles.isEmpty() && !TechnicianUtil.getProductDelegationDetails(com.calvodex.ads.fw.common.util.CommonUtil.getProductId()).getBoolean("IS_MULTI_ROLE_SELECTION")) {
                continue;
            }

            String objectGuid = technicianGroup.getProperty("OBJECT_GUID");
            // Groups skipped by getParentDelegationDetails have no entry. The Set filters ignore
            // missing or non-Set values instead of failing on the cast.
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

        // Copies the product-to-group ids gathered by both builders from the scratch object onto
        // the returned technician.
        newTechnician.setProductVsGroupId(technicianProperties.getProductVsGroupId());

        if(!userAssociatedGroups.isEmpty()) {
            // setGroupTechnicianId is called only when the user belongs to at least one group, so
            // a user with none gets no group technician ids.
            newTechnician.setGroupTechnicianId(userAssociatedGroups);
        }

        // Copies the technician-level group flag onto each individual technician entry, so every
        // entry agrees with isGroupTechnician on the returned object.
        for (TechnicianProperties.IndividualTechnicianProperties tech : newTechnician.getTechnicianDetails()) {
            tech.setGroupTechnician(newTechnician.isGroupTechnician());
        }
        return newTechnician;
    }

    /**
     * Fetches only the user's own groups, by GUID, with the type-independent complete fetch before
     * delegating. The fetch therefore covers only those groups instead of every group in the
     * domain.
     */
    public static TechnicianProperties getTechnicianProperties(String userName, String domainName, ArrayList<Properties> userAssociatedGroups, boolean excludeDisabledMappings, boolean excludeNewMappings, boolean excludeNewProducts) throws Exception {
        ArrayList<String> groupGUIDs = userAssociatedGroups.stream()
                .map(group -> (String) group.get("OBJECT_GUID"))
                .collect(Collectors.toCollection(ArrayList::new));
        DataObject dataObject = CentralizedTechnicianGroupUtil.getTechnicianGroupCompleteDo(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_GUID"), groupGUIDs.toArray(), Criteria.IN));
        return getTechnicianProperties(userName, domainName, userAssociatedGroups, dataObject, excludeDisabledMappings, excludeNewMappings, excludeNewProducts);
    }
}
