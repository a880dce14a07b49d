/*
 * Builds and caches, per login id, a snapshot of what a technician may see and do, and answers
 * permission lookups from that snapshot. getHDTAuthObject is the entry point: on a cache miss it
 * loads two static lookup tables once, then constructs an object whose init runs role, license,
 * delegation and saved-report queries to fill its tables. Most tables map an account id and a
 * virtual tenant id to a set of report, task, profile, monitor, tab or menu ids. In those tables
 * -1 stands for "all accounts" or "all tenants", and the getDelegated* and getAccountsVTs* methods
 * apply or skip that wildcard in different ways. The reinit and remove methods drop cached objects
 * so the next lookup rebuilds them.
 */
package com.calvodex.o365.server.delegation;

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
import com.adventnet.persistence.Row;
import com.google.common.collect.HashBasedTable;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.SessionListener;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instances are built only through getHDTAuthObject, and every per-instance table is filled during
 * construction; the getters afterwards only read those tables and never query the database.
 */
public class HDTAuthObject {

    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Table names used in the queries of setUserAction, allowedAccounts, init and the static
     * loaders; the joins rely on the column names of these tables.
     */
    public static final String ROLE_ACTION_MAP = "ADSRoleVsActions";
    public static final String ADS_ROLES = "ADSRoles";
    public static final String ADS_ACTIONS = "ADSActions";
    public static final String ACTION_TYPE = "ADSActionTypes";
    public static final String ACTION_REPORTS = "O365ActionVsReports";
    public static final String ACTION_TASKS = "O365ActionsVsTasks";
    public static final String ACTION_TEMPLATE_TYPES = "O365ActionVsTemplateTypes";
    public static final String ACTION_TEMPLATE_ACTIONS = "O365ActionVsTemplateActions";
    public static final String ACTION_TASK_UI_COMPONENTS = "O365ActionVsTemplateCompDefaultValues";
    public static final String ACTION_TASK_PARAMETERS = "O365ActionVsOperationParameterValues";
    public static final String ACTION_TASK_DATA_SOURCES = "O365ActionVsTaskDataSources";
    public static final String ACTION_PARAMS = "O365ActionVsParams";
    public static final String REPORT_PROFILE = "O365ReportProfileVsParameters";
    public static final String REPORT_PROFILE_DETAILS = "O365ReportProfiles";
    public static final String MONITOR_REPORT_PROFILE_DETAILS = "O365MonitorReportProfiles";
    public static final String AUDIT_VS_ACTIONS = "O365AuditVsActions";
    public static final String ACTION_MONITOR_PARAMS = "O365ActionVsMonitorParams";
    public static final String MONITOR_REPORT_PROFILE = "O365MonitorReportProfileVsParameters";
    public static final String MONITOR_PROFILE_PARAMS = "O365MonitorProfileVsParameters";
    public static final String ACCOUNT_CONFIG = "O365AccountConfiguration";
    public static final String O365_VTENANT_DETAILS = "O365VirtualTenantDetails";
    /**
     * Keyed by login id. Entries are built once and reused until they are removed or the whole map
     * is replaced.
     */
    private static HashMap<Long /* userId */, HDTAuthObject> auth_object_cache = new HashMap<>();
    /**
     * Row key is the template type id, column key the action id, and value the
     * TEMPLATE_ACTION_TYPE read by setTemplateTypeTemplateActions; setUserAction tests its
     * columns, and getDelegatedActionsForTemplateType reads one row.
     */
    private static HashBasedTable <Long/*templateTypeId*/,Long/*actionId*/,Long/*templateActionId*/> templateTypesVsTemplateActions = HashBasedTable.create();
    /**
     * Per task id, a table of action id by TEMPLATE_COMP_UNIQUE_ID holding default value ids, with
     * -1 for a missing one; filled by setDelegatableAttributesVsValues and read by
     * getNonDelegatedUIComponentsForTask.
     */
    private static HashMap<Long/*taskId*/, HashBasedTable<Long/*actionId*/,Long/*referenceAttributeId*/,HashSet<Long>/*featibleValueIds*/>> tasksVsDelgatableUIComponents = new HashMap<>();
    /**
     * Same shape as the UI-component map, but the column key is OPERATION_PARAM_ID; read by
     * getNonDelegatedOperationParamsForTask.
     */
    private static HashMap<Long/*taskId*/, HashBasedTable<Long/*actionId*/,Long/*referenceAttributeId*/,HashSet<Long>/*featibleValueIds*/>> tasksVsDelgatableParameters = new HashMap<>();

    /**
     * Both flags come from RoleHandler in init; isDefaultAdmin makes init skip all delegation
     * loading, and isSuperAdmin widens the saved-report query in updateSavedReports.
     */
    public boolean isSuperAdmin;
    public boolean isDefaultAdmin;
    /**
     * Keyed by delegated account id, valued by the virtual tenant ids where that account has the
     * super-admin role; init keeps only accounts in delegatedAccounts, and the non-delegated
     * attribute checks return an empty map for those tenants.
     */
    private HashMap<Long, HashSet<Long>> accountVTsWithSuperAdminRole = new HashMap<>();
    public static final String USER_ROLE_VTS_MAP = "O365DelegatedVTenants";
    // account id to menu names map
    public HashMap<Long,HashSet<String>> accountVsMenus = new HashMap<>();
    /**
     * Tab action name to the account ids it is granted on, which may include -1.
     */
    public HashMap<String,HashSet<Long>> accountVsTabs = new HashMap<>();
    public HashSet<String> tabs = new HashSet<>();
    /**
     * Every account id seen in a setUserAction row, including -1 for rows without a linked account
     * configuration; updateSavedReports and the super-admin filter in init read it.
     */
    public HashSet<Long> delegatedAccounts = new HashSet<>();
    /** Ids (as text) of the technician groups the user takes rights from. */
    public HashSet<String> inheritedGroupIds = new HashSet<>();
    /**
     * Menu action names of every LHS_MENU, SETTINGS or SUB_ACTION_SETTINGS type granted on any
     * account or virtual tenant.
     */
    public HashSet<String> lhsMenus = new HashSet<>();
    /**
     * Action ids linked to a deprecated report or a deprecated parameter, computed at the end of
     * init.
     */
    public ArrayList deprecatedActionIds = new ArrayList<>();
    /**
     * Report ids per account and virtual tenant; setUserAction fills it first, then
     * updateSavedReports adds saved reports, reading the parent report cells added just before.
     */
    public HashBasedTable <Long/*accountId*/,Long/*vTenentId*/,HashSet<Long>/*reportId*/> accountsVTsReports = HashBasedTable.create();
    /**
     * Object type by DOMAIN_NAME, holding the OBJECT_VALUE strings from
     * ADSTechnicianDelegatedObjects; duplicate values collapse in the set.
     */
    public HashBasedTable <String/*object type*/,String /*domainName*/,HashSet<String>/*objects*/> accountObjects = HashBasedTable.create();
    /**
     * Each of these tables is filled row by row in setUserAction through updateTable, so a cell
     * exists only when at least one id was added to it.
     */
    public HashBasedTable <Long/*accountId*/,Long /*vTenantId*/,HashSet<Long>/*taskIds*/> accountsVTsTasks = HashBasedTable.create();
    public HashBasedTable <Long/*accountId*/,Long /*vTenantId*/,HashSet<Long>/*templateTypes*/> accountsVTsTemplateTypes = HashBasedTable.create();
    public HashBasedTable <Long/*accountId*/,Long /*vTenantId*/,HashSet<Long>/*templateActions*/> accountsVTsTemplateActionTypeActions = HashBasedTable.create();
    public HashBasedTable <Long/*accountId*/,Long /*vTenantId*/,HashSet<Long>/*taskDataSourceIds*/> accountsVTsTaskDataSources = HashBasedTable.create();
    public HashBasedTable <Long/*accountId*/,Long /*vTenantId*/,HashSet<Long>/*task attribute actionIds*/> accountsVTsTaskAttributesActionIds = HashBasedTable.create();
    public HashBasedTable <Long/*accountId*/,Long /*vTenantId*/,HashSet<Long>/*reportProfileIds*/> accountsVTsReportProfiles = HashBasedTable.create();
    public HashBasedTable <Long/*accountId*/,Long /*vTenantId*/,HashSet<Long>/*profilesIds*/> accountsVTsProfile = HashBasedTable.create();
    public HashBasedTable <Long/*accountId*/,Long /*vTenantId*/,HashSet<Long>/*paramsIds*/> accountsVTsParam = HashBasedTable.create();
    public HashBasedTable <Long/*accountId*/,Long /*vTenantId*/,HashSet<Long>/*monitorIds*/> accountsVTsMonitors = HashBasedTable.create();
    public HashBasedTable <Long/*accountId*/,Long /*vTenantId*/,HashSet<Long>/*monitorProfileIds*/> accountsVTsMonitorProfiles = HashBasedTable.create();
    public HashBasedTable <Long/*accountId*/,Long /*vTenantId*/,HashSet<Long>/*monitorParamIds*/> accountsVTsMonitorParams = HashBasedTable.create();
    public HashBasedTable <Long/*accountId*/,Long /*vTenantId*/,HashSet<String>/*tabs ids*/> accountsVTsTabs = HashBasedTable.create();
    public HashBasedTable <Long/*accountId*/,Long /*vTenantId*/,HashSet<String/*menu names*/>> accountsVTsMenus = HashBasedTable.create();
    /**
     * Only these menu names are stored per virtual tenant in accountsVTsMenus; other menu actions
     * go to the account-level menu maps alone.
     */
    private static Set<String> vtMenuList = new HashSet<>(Arrays.asList("MAIL_INSTANT_SEARCH","REPORT_PROFILES", "ALERT_PROFILES", "SECURITY_PROFILES","AUTOMATION_TASKS","AUTOMATION_POLICY","SCHEDULE_REPORTS","BACKUP_SETTINGS"));
    /**
     * Report ids selected by the DEPRECATION_STATUS criteria in init; setUserAction checks it
     * before it is assigned.
     */
    public ArrayList deprecatedReports = new ArrayList<>();
    /**
     * Set once after the static action-target tables load, and never reset here.
     */
    public static boolean isActionVsTargetsUpdated = false;
    /**
     * O365_ACCOUNT_ID values from allowedAccounts, filled only when cross-tenant delegation is not
     * licensed; when it is, the set stays empty.
     */
    public HashSet<String> allowedTenants = new HashSet<>();
    /**
     * Fixed to en_US when the object is built and printed by toString.
     */
    public Locale defaultLocale = I18NUtil.getLocale("en_US");
    /**
     * The login id given to the constructor; init passes it to RoleHandler for the super-admin
     * lookups.
     */
    public Long userId;

    /**
     * Private so that only getHDTAuthObject constructs instances; the field must be set before
     * init, which reads userId in updateSavedReports and the super-admin lookups.
     */
    private HDTAuthObject(Long loginId) {
        userId = loginId;
        init(loginId);
    }

    /**
     * Returns the cached object for the login, building it on the first request. The build runs
     * every query of init while the class lock is held, so callers for other logins wait until it
     * finishes.
     */
    public static HDTAuthObject getHDTAuthObject(Long loginId) {
        // Every read, put, remove and swap of the cache map holds the class lock.
        HDTAuthObject authObject;
        synchronized (HDTAuthObject.class) {
            if((authObject = auth_object_cache.get(loginId)) == null) {
                // The shared static tables are filled under the cache lock before the first
                // auth object is built, because setUserAction reads
                // templateTypesVsTemplateActions.
                setActionsVsTargets();
                auth_object_cache.put(loginId, authObject = new HDTAuthObject(loginId));
            }
        }
        // The returned object is shared by every caller for that login until it is removed from
        // the cache.
        return authObject;
    }

    /**
     * Unlike reinitHDTAuthObject, no sessions are invalidated here.
     */
    public static void clearAuthObject(){
        // Replacing the map drops every cached object at once. The next getHDTAuthObject rebuilds
        // lazily, but the static action-vs-target tables are not reloaded because
        // isActionVsTargetsUpdated stays true.
        synchronized (HDTAuthObject.class) {
            auth_object_cache = new HashMap<>();
        }
    }

    /**
     * Dropping the cached object alone is not enough, because open sessions could still act on old
     * rights. Those sessions are invalidated so the next request builds fresh permissions.
     */
    public static void reinitHDTAuthObject(Long loginId) {
        synchronized (HDTAuthObject.class) {
            auth_object_cache.remove(loginId);
        }
        SessionListener.invalidateSessions(Collections.singletonList(loginId));
    }

    /**
     * Each id takes the lock and invalidates its sessions separately, one after another; an empty
     * list does nothing.
     */
    public static void reinitHDTAuthObject(List<Long> loginIds) {
        for (Long loginId : loginIds) {
            reinitHDTAuthObject(loginId);
        }
    }

    /**
     * Removes only the cached entry; sessions stay open, and the next getHDTAuthObject for this
     * login builds a fresh object.
     */
    public static void removeOldAuthObject(Long loginId){
        synchronized (HDTAuthObject.class) {
            auth_object_cache.remove(loginId);
        }
    }
    public Long getUserId(){
        return userId;
    }

    @Override
    public String toString() {
        return "HDTAuthObject{" +
                "isSuperAdmin=" + isSuperAdmin +
                ", isDefaultAdmin=" + isDefaultAdmin +
                ", accountVsTabs=" + accountVsTabs +
                ", tabs=" + tabs +
                ", delegatedAccounts=" + delegatedAccounts +
                ", lhsMenus=" + lhsMenus +
                ", deprecatedActionIds=" + deprecatedActionIds +
                ", accountsVTsReports=" + accountsVTsReports +
                ", accountObjects=" + accountObjects +
                ", accountsVTsTasks=" + accountsVTsTasks +
                ", accountsVTsTemplateTypes=" + accountsVTsTemplateTypes +
                ", accountsVTsTemplateActionTypeActions=" + accountsVTsTemplateActionTypeActions +
                ", accountsVTsTaskDataSources=" + accountsVTsTaskDataSources +
                ", accountsVTsTaskAttributesActionIds=" + accountsVTsTaskAttributesActionIds +
                ", accountsVTsReportProfiles=" + accountsVTsReportProfiles +
                ", accountsVTsProfile=" + accountsVTsProfile +
                ", accountsVTsParam=" + accountsVTsParam +
                ", accountsVTsMonitors=" + accountsVTsMonitors +
                ", accountsVTsTabs=" + accountsVTsTabs +
                ", accountsVTsMenus=" + accountsVTsMenus +
                ", deprecatedReports=" + deprecatedReports +
                ", allowedTenants=" + allowedTenants +
                ", defaultLocale=" + defaultLocale +
                ", userId=" + userId +
                '}';
    }

    /**
     * Order matters here: the flags come first, allowedTenants must be set before setUserAction
     * filters by it, and setUserAction must fill delegatedAccounts and accountsVTsReports before
     * updateSavedReports and the super-admin filter read them.
     */
    private void init(Long loginId) {
        isDefaultAdmin = RoleHandler.isDefaultAdmin(loginId);
        isSuperAdmin = RoleHandler.isSuperAdmin(loginId);
        // Group ids are stored as text through String.valueOf, so lookups must use the string
        // form.
        for (Object groupId : com.calvodex.o365.server.authentication.account.GroupHandler.getGroupIdsForUser(loginId)) {
            inheritedGroupIds.add(String.valueOf(groupId));
        }
        // The three license flags are read once here; a change in the license after construction
        // does not reach this object until it is rebuilt.
        Boolean isCrossTenantAllowed = LicenseManager.getInstance().isCrossTenantDelegation();
        Boolean isDomainGroupAllowed = LicenseManager.getInstance().isDomainGroupDelegation();
        Boolean isVTDelegationAllowd = LicenseManager.getInstance().isVTenantDelegation();

        // Without cross-tenant delegation, the tenants must be fixed before setUserAction, which
        // filters its rows by allowedTenants.
        if(!isCrossTenantAllowed) {
            allowedTenants = allowedAccounts(loginId);
        }
        // The default admin skips all per-action loading, so every delegation table stays empty
        // for it. Checks such as isTaskAllowed and getAccountsVTsActions short-circuit on
        // isDefaultAdmin instead.
        if (!isDefaultAdmin) {
            setUserAction(loginId, isCrossTenantAllowed, isDomainGroupAllowed, isVTDelegationAllowd);
            setDelegatedObjects(loginId);
            // This must follow setUserAction, because it reads delegatedAccounts and
            // accountsVTsReports built there.
            updateSavedReports();
            RoleHandler.getAccountsWithSuperAdminRole(userId);
            // Only delegated accounts are kept. For example, delegatedAccounts {5,-1} and a
            // RoleHandler result {5:{7}, 6:{8}} leave {5:{7}}.
            HashMap<Long,HashSet<Long>> accountVTsWithSuperAdminRoleTemp = RoleHandler.getAccountVTsWithSuperAdminRole(userId);
            for (Long delegatedAccount : delegatedAccounts) {
                if (accountVTsWithSuperAdminRoleTemp.containsKey(delegatedAccount)) {
                    accountVTsWithSuperAdminRole.put(delegatedAccount, accountVTsWithSuperAdminRoleTemp.get(delegatedAccount));
                }
            }
        }
        // If a query here throws, the exception is logged and any field not yet reassigned keeps
        // its earlier value, so deprecatedActionIds can stay empty while deprecatedReports is
        // already filled.
        try {
            // This runs after updateSavedReports, so deprecatedReports is still empty when
            // setUserAction filters report ids during construction.
            deprecatedReports = new ArrayList<>(DBUtil.getColumnValuesAsArray("O365Reports", "REPORT_ID", new Criteria(Column.getColumn("O365Reports", "DEPRECATION_STATUS"), 0, 1)));
            // Parameter value ids of AUDIT_VS_ACTIONS rows selected by the IS_DEPRECATED criteria.
            ArrayList deprecatedParams = new ArrayList<>(DBUtil.getColumnValuesAsArray(AUDIT_VS_ACTIONS, "PARAMETER_VALUE_ID", new Criteria(Column.getColumn(AUDIT_VS_ACTIONS, "IS_DEPRECATED"), true, 0)));
            // Actions tied to deprecated reports through ACTION_REPORTS are merged with actions
            // tied to deprecated parameters through ACTION_PARAMS; CollectionUtil.mergeLists
            // decides how the two lists are joined.
            List deprecatedActions = DBUtil.getColumnValuesAsArray(ACTION_REPORTS, "ACTION_ID", new Criteria(Column.getColumn(ACTION_REPORTS, "REPORT_ID"), deprecatedReports.toArray(), 8));
            CollectionUtil.mergeLists(deprecatedActions, DBUtil.getColumnValuesAsArray(ACTION_PARAMS, "ACTION_ID", new Criteria(Column.getColumn(ACTION_PARAMS, "PARAM_ID"), deprecatedParams.toArray(), 8)));
            deprecatedActionIds = new ArrayList<>(deprecatedActions);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception ", e);
        }
    }

    /**
     * The accountId argument is not consulted, and the result is only the default-admin flag.
     */
    public Boolean isSuperAdmin(Long accountId) {
        return isDefaultAdmin;
    }

    /**
     * Resolves the O365_ACCOUNT_ID values a login is limited to. An empty set comes back when the
     * login has no row, when the all-accounts marker is present, or when any step throws.
     */
    public HashSet allowedAccounts(Long loginId) {
        HashSet tenants = new HashSet();
        try {
            // The login row is joined to its delegated tenants, its account and role, the domains
            // that match its login domain or a delegated tenant, and each domain's account
            // configuration.
            SelectQuery query = new SelectQueryImpl(Table.getTable("AAALogin"));
            query.addJoin(new Join("AAALogin", USER_ROLE_VTS_MAP, new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
            query.addJoin(new Join("AAALogin", "AAAAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
            query.addJoin(new Join("AAAAccount", "AAAAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1));
            query.addJoin(new Join("AAAAuthorizedRole", "AAARole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1));
            // A domain joins when its DOMAIN_NAME equals either the login's own domain or a
            // delegated tenant name, so one query covers both the own-domain and delegated cases.
            Criteria joinCriteria = new Criteria(Column.getColumn("AAALogin","DOMAINNAME"),Column.getColumn("O365Domains", "DOMAIN_NAME"),0,false);
            joinCriteria = joinCriteria.or(new Criteria(Column.getColumn(USER_ROLE_VTS_MAP, "DELEGATED_TENANT"), Column.getColumn("O365Domains", "DOMAIN_NAME"), 0, false));
            query.addJoin(new Join("AAALogin", "O365Domains", joinCriteria, 1));
            query.addJoin(new Join("O365Domains", ACCOUNT_CONFIG, new String[]{"DOMAIN_NAME"}, new String[]{"O365_ACCOUNT"}, 1));
            query.setCriteria(new Criteria(Column.getColumn("AAALogin", "LOGIN_ID"), loginId, 0));
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            // The criteria select by LOGIN_ID, so a non-empty result holds that login's AAALogin
            // row.
            if(!dataObject.isEmpty()) {
                String userDomain = (String) dataObject.getFirstRow("AAALogin").get("DOMAINNAME");
                Row aaaRole = dataObject.getFirstRow("AAARole");
                // O365-authenticated and AD_USER logins are limited to the default tenant unless
                // their role map holds the all-accounts marker. Other logins are limited to the
                // tenant owning their own login domain.
                if (userDomain.equals(AuthConstants.O365_AUTHENTICATION) || (aaaRole != null && aaaRole.get("NAME").toString().equals("AD_USER"))) {
                    // The marker row means the login is granted every account; leaving tenants
                    // empty then makes setUserAction add no tenant filter.
                    Row delegatedVtRow = dataObject.getRow(USER_ROLE_VTS_MAP , new Criteria(Column.getColumn(USER_ROLE_VTS_MAP,"DELEGATED_TENANT"),"o365.admin.technicians.delegated_object.all_accounts",0,false));
                    if(delegatedVtRow == null) {
                        // Sorting IS_DEFAULT_ACCOUNT in descending order puts the default account
                        // first, so getFirstRow picks it.
                        dataObject.sortRows(ACCOUNT_CONFIG, new SortColumn[]{new SortColumn(Column.getColumn(ACCOUNT_CONFIG, "IS_DEFAULT_ACCOUNT"), false)});
                        // Example: configurations with IS_DEFAULT_ACCOUNT true and false sort with
                        // true first, so that account's id is the only one added.
                        Row tenantRow = dataObject.getFirstRow(ACCOUNT_CONFIG);
                        tenants.add(tenantRow.get("O365_ACCOUNT_ID"));
                    }
                } else {
                    // The tenant is found by matching the login's own domain name against the
                    // joined O365Domains rows; with no match the set stays empty.
                    Row domainRow = dataObject.getRow("O365Domains", new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), userDomain, 0,false));
                    if(domainRow != null) {
                        tenants.add(domainRow.get("O365_ACCOUNT_ID"));
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception ", e);
        }
        return tenants;
    }

    /**
     * The parameter shadows the userId field; init passes the login id. Rows of
     * ADSTechnicianDelegatedObjects are grouped by object type and domain name into
     * accountObjects.
     */
    private void setDelegatedObjects(Long userId){
        try {
            DataObject dObj = CommonUtil.getPersistence().get("ADSTechnicianDelegatedObjects",new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects","USER_ID"),userId,0));
            if(!dObj.isEmpty()){
                Iterator rows = dObj.getRows("ADSTechnicianDelegatedObjects");
                while(rows.hasNext()){
                    Row row = (Row) rows.next();
                    String objectType = (String) row.get("OBJECT_TYPE");
                    String objectValue = (String) row.get("OBJECT_VALUE");
                    String tenant = (String) row.get("DOMAIN_NAME");
                    // The first value for an object type and domain pair creates the cell's set,
                    // and later values add to it.
                    if(!accountObjects.contains(objectType,tenant))
                        accountObjects.put(objectType,tenant,new HashSet<>());
                    accountObjects.get(objectType,tenant).add(objectValue);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Runs one joined query over the user's roles and their actions, then spreads each result row
     * into the per-account, per-virtual-tenant tables. One row can feed several tables, because
     * each non-null target column is recorded independently.
     */
    private void setUserAction(Long loginId, Boolean isCrossTenantAllowed, Boolean isDomainGroupAllowed, Boolean isVTDelegationAllowd) {
        DataSet dataSet = null;
        Connection connection=null;
        try {
            // The select list spans the action, its type, every target table and the user's tenant
            // keys; the row loop below reads each column by name, so the names must match.
            SelectQuery query = new SelectQueryImpl(Table.getTable(HDTAuthObject.ADS_ACTIONS));
            query.addSelectColumn(Column.getColumn(HDTAuthObject.ADS_ACTIONS, "ACTION_ID"));
            query.addSelectColumn(Column.getColumn(HDTAuthObject.ADS_ACTIONS, "ACTION_NAME"));
            query.addSelectColumn(Column.getColumn(HDTAuthObject.ACTION_TYPE, "TYPE_NAME"));
            query.addSelectColumn(Column.getColumn(HDTAuthObject.ACTION_REPORTS, "REPORT_ID"));
            query.addSelectColumn(Column.getColumn(HDTAuthObject.ACTION_TASKS, "TASK_ID"));
            query.addSelectColumn(Column.getColumn(HDTAuthObject.ACTION_TASK_DATA_SOURCES, "TASK_DATA_SOURCE_ID"));
            query.addSelectColumn(Column.getColumn(HDTAuthObject.ACTION_TEMPLATE_TYPES, "TEMPLATE_TYPE_ID"));
            query.addSelectColumn(Column.getColumn(HDTAuthObject.ACTION_PARAMS, "PARAM_ID"));
            query.addSelectColumn(Column.getColumn(HDTAuthObject.REPORT_PROFILE, "REPORT_PROFILE_ID"));
            // Aliased as TENANT_ID so the report profile's own account can be told apart from the
            // delegated O365_ACCOUNT_ID read below.
            Column column = new Column(REPORT_PROFILE_DETAILS, "O365_ACCOUNT_ID", "TENANT_ID");
            Column monitorReportAccountId = new Column(MONITOR_REPORT_PROFILE_DETAILS, "O365_ACCOUNT_ID", "MONITOR_ACCOUNT_ID");
            query.addSelectColumn(column);
            query.addSelectColumn(monitorReportAccountId);
            query.addSelectColumn(Column.getColumn(HDTAuthObject.ACTION_PARAMS, "PROFILE_ID"));
            query.addSelectColumn(Column.getColumn(HDTAuthObject.MONITOR_REPORT_PROFILE, "MONITOR_REPORT_PROFILE_ID"));
            query.addSelectColumn(Column.getColumn(HDTAuthObject.ACTION_MONITOR_PARAMS, "MONITOR_PROFILE_ID"));
            query.addSelectColumn(Column.getColumn(HDTAuthObject.ACTION_MONITOR_PARAMS, "MONITOR_PARAM_ID"));
            query.addSelectColumn(Column.getColumn(USER_ROLE_VTS_MAP, "VIRTUAL_TENANT_ID"));
            query.addSelectColumn(Column.getColumn(ACCOUNT_CONFIG, "O365_ACCOUNT_ID"));
            // The chain from actions through the role-action map and roles to the user role map
            // ties each action to the user; the remaining joins attach optional targets that may
            // come back null.
            query.addJoin(new Join(HDTAuthObject.ADS_ACTIONS, HDTAuthObject.ROLE_ACTION_MAP, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 2));
            query.addJoin(new Join(HDTAuthObject.ADS_ACTIONS, HDTAuthObject.ACTION_TYPE, new String[]{"ACTION_TYPE_ID"}, new String[]{"TYPE_ID"}, 1));
            query.addJoin(new Join(ROLE_ACTION_MAP, HDTAuthObject.ADS_ROLES, new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
            query.addJoin(new Join(HDTAuthObject.ADS_ROLES, HDTAuthObject.USER_ROLE_VTS_MAP, new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
            // The delegated tenant name is matched to the configured O365_ACCOUNT, which yields
            // the O365_ACCOUNT_ID used as the row key of every table.
            query.addJoin(new Join(HDTAuthObject.USER_ROLE_VTS_MAP, ACCOUNT_CONFIG, new String[]{"DELEGATED_TENANT"}, new String[]{"O365_ACCOUNT"}, 1));
            query.addJoin(new Join(HDTAuthObject.USER_ROLE_VTS_MAP, HDTAuthObject.O365_VTENANT_DETAILS, new String[]{"VIRTUAL_TENANT_ID"}, new String[]{"VIRTUAL_TENANT_ID"}, 2));
            query.addJoin(new Join(HDTAuthObject.ROLE_ACTION_MAP, HDTAuthObject.ACTION_REPORTS, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
            query.addJoin(new Join(HDTAuthObject.ROLE_ACTION_MAP, HDTAuthObject.ACTION_TASKS, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
            query.addJoin(new Join(HDTAuthObject.ROLE_ACTION_MAP, HDTAuthObject.ACTION_TASK_DATA_SOURCES, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
            query.addJoin(new Join(HDTAuthObject.ROLE_ACTION_MAP, HDTAuthObject.ACTION_TEMPLATE_TYPES, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
            query.addJoin(new Join(HDTAuthObject.ROLE_ACTION_MAP, HDTAuthObject.ACTION_PARAMS, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
            query.addJoin(new Join(HDTAuthObject.ACTION_PARAMS, HDTAuthObject.AUDIT_VS_ACTIONS, new String[]{"PARAM_ID"}, new String[]{"PARAMETER_VALUE_ID"}, 1));
            query.addJoin(new Join(HDTAuthObject.AUDIT_VS_ACTIONS, HDTAuthObject.REPORT_PROFILE, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
            query.addJoin(new Join(HDTAuthObject.REPORT_PROFILE, HDTAuthObject.REPORT_PROFILE_DETAILS, new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, 1));
            query.addJoin(new Join(HDTAuthObject.ROLE_ACTION_MAP, HDTAuthObject.ACTION_MONITOR_PARAMS, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
            query.addJoin(new Join(HDTAuthObject.ACTION_MONITOR_PARAMS, HDTAuthObject.MONITOR_PROFILE_PARAMS, new String[]{"MONITOR_PARAM_ID"}, new String[]{"PARAMETER_ID"}, 1));
            query.addJoin(new Join(HDTAuthObject.MONITOR_PROFILE_PARAMS, HDTAuthObject.MONITOR_REPORT_PROFILE, new String[]{"MONITOR_PROFILE_PARAM_ID"}, new String[]{"MONITOR_PROFILE_PARAM_ID"}, 1));
            query.addJoin(new Join(HDTAuthObject.MONITOR_REPORT_PROFILE, HDTAuthObject.MONITOR_REPORT_PROFILE_DETAILS, new String[]{"MONITOR_REPORT_PROFILE_ID"}, new String[]{"MONITOR_REPORT_PROFILE_ID"}, 1));

            // Only role assignments of this login are read.
            Criteria criteria = new Criteria(Column.getColumn(HDTAuthObject.USER_ROLE_VTS_MAP, "USER_ID"), loginId, 0);
            // A row passes only for a licensed account on an enabled virtual tenant, or for the
            // default-named virtual tenant regardless of those flags.
            Criteria accCriteria = new Criteria(Column.getColumn(ACCOUNT_CONFIG, "LICENSE_STATUS"), true, 0).and(new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "IS_ENABLED"), true, 0));
            accCriteria = accCriteria.or(new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_NAME"), "o365.delegation.vtenant.default_name", 0));
            criteria = criteria.and(accCriteria);
            // An empty allowedTenants adds no tenant filter, so a login that resolved no tenant is
            // not narrowed here.
            if (!isCrossTenantAllowed && allowedTenants.size() > 0) {
                criteria = criteria.and(new Criteria(Column.getColumn(ACCOUNT_CONFIG, "O365_ACCOUNT_ID"), allowedTenants.toArray(), 8));
            }

            // The criteria combine the login id, the license or virtual-tenant condition and, when
            // it applies, the allowed tenant ids.
            query.setCriteria(criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection= relationalAPI.getConnection();
            // The raw data set is read row by row on a connection taken here, which the finally
            // block closes.
            dataSet = relationalAPI.executeQuery(query, connection);

            while (dataSet.next()) {
                // -1 marks a delegation row with no linked account configuration. Lookups treat it
                // as "all accounts", and -1 for the virtual tenant means "all tenants".
                Long accountId = -1L;
                if (dataSet.getValue("O365_ACCOUNT_ID") != null) {
                    accountId = (Long) dataSet.getValue("O365_ACCOUNT_ID");
                }
                delegatedAccounts.add(accountId);
                Long vTenantId = -1L;
                if (dataSet.getValue("VIRTUAL_TENANT_ID") != null) {
                    vTenantId = dataSet.getAsLong("VIRTUAL_TENANT_ID");
                }
                // The action id is read for every row because the template-action and
                // task-attribute checks below use it whatever target columns are set.
                Long actionId = dataSet.getAsLong("ACTION_ID");
                // Report ids found in deprecatedReports are skipped.
                if (dataSet.getValue("REPORT_ID") != null && !deprecatedReports.contains(dataSet.getValue("REPORT_ID"))) {
                    updateTable(accountsVTsReports, accountId, vTenantId, dataSet.getAsLong("REPORT_ID"));
                }
                if (dataSet.getValue("TASK_ID") != null) {
                    updateTable(accountsVTsTasks, accountId, vTenantId, dataSet.getAsLong("TASK_ID"));
                }
                if (dataSet.getValue("TASK_DATA_SOURCE_ID") != null) {
                    updateTable(accountsVTsTaskDataSources, accountId, vTenantId, dataSet.getAsLong("TASK_DATA_SOURCE_ID"));
                }
                if (dataSet.getValue("TEMPLATE_TYPE_ID") != null) {
                    updateTable(accountsVTsTemplateTypes, accountId, vTenantId, dataSet.getAsLong("TEMPLATE_TYPE_ID"));
                }
                if (dataSet.getValue("REPORT_PROFILE_ID") != null) {
                    // TENANT_ID is the alias set up before the query. Example: delegated account 5
                    // with a profile of account 5 is kept, while a profile of account 6 is not,
                    // unless the delegated account is -1.
                    Long tenentId = dataSet.getAsLong("TENANT_ID");
                    // The profile joins fan out across every tenant. A profile is kept only when
                    // it belongs to the row's account, or when that account is the -1 wildcard.
                    if (accountId == -1L || tenentId.equals(accountId)) {
                        updateTable(accountsVTsReportProfiles, accountId, vTenantId, dataSet.getAsLong("REPORT_PROFILE_ID"));
                    }
                }
                if (dataSet.getValue("PROFILE_ID") != null) {
                    updateTable(accountsVTsProfile, accountId, vTenantId, dataSet.getAsLong("PROFILE_ID"));
                }
                if (dataSet.getValue("PARAM_ID") != null) {
                    updateTable(accountsVTsParam, accountId, vTenantId, dataSet.getAsLong("PARAM_ID"));
                }
                if (dataSet.getValue("MONITOR_REPORT_PROFILE_ID") != null) {
                    // MONITOR_ACCOUNT_ID is the alias for the monitor report profile's account.
                    Long accId = dataSet.getAsLong("MONITOR_ACCOUNT_ID");
                    // Same tenant filter as report profiles, applied to the monitor profile's own
                    // account.
                    if (accountId == -1L || accId.equals(accountId)) {
                        updateTable(accountsVTsMonitors, accountId, vTenantId, dataSet.getAsLong("MONITOR_REPORT_PROFILE_ID"));
                    }
                }
                if (dataSet.getValue("MONITOR_PROFILE_ID") != null) {
                    updateTable(accountsVTsMonitorProfiles, accountId, vTenantId, dataSet.getAsLong("MONITOR_PROFILE_ID"));
                }
                if (dataSet.getValue("MONITOR_PARAM_ID") != null) {
                    updateTable(accountsVTsMonitorParams, accountId, vTenantId, dataSet.getAsLong("MONITOR_PARAM_ID"));
                }
                // Only actions known to map to a template action are recorded. This relies on
                // templateTypesVsTemplateActions being loaded before construction.
                if (templateTypesVsTemplateActions.containsColumn(actionId)) {
                    updateTable(accountsVTsTemplateActionTypeActions, accountId, vTenantId, actionId);
                }
                // Instant mail search is granted as a menu whatever its action type, so it is
                // added to the menu maps before the type switch below.
                if (dataSet.getValue("ACTION_NAME") != null && "MAIL_INSTANT_SEARCH".equalsIgnoreCase(dataSet.getAsString("ACTION_NAME"))) {
                    if (accountVsMenus.containsKey(accountId)) {
                        accountVsMenus.get(accountId).add(dataSet.getValue("ACTION_NAME").toString());
                    } else {
                        accountVsMenus.put(accountId, new HashSet<>());
                        accountVsMenus.get(accountId).add(dataSet.getValue("ACTION_NAME").toString());
                    }
					updateTable(accountsVTsMenus, accountId,vTenantId,"MAIL_INSTANT_SEARCH");
                }
                // TYPE_NAME decides where the action name goes: TAB, the three menu types, or
                // MGMT_TASK_ATTRIBUTE; any other type adds nothing more here.
                if (dataSet.getValue("TYPE_NAME") != null) {
                    String actionType = dataSet.getValue("TYPE_NAME").toString();
                    if (actionType.equalsIgnoreCase("TAB")) {
                        // Tabs are stored by action name in three places: keyed by name in
                        // accountVsTabs, in the flat tabs set, and per virtual tenant in
                        // accountsVTsTabs.
                        String tab = dataSet.getValue("ACTION_NAME").toString();
                        if (accountVsTabs.containsKey(tab)) {
                            accountVsTabs.get(tab).add(accountId);
                        } else {
                            accountVsTabs.put(tab, new HashSet<>(Arrays.asList(accountId)));
                        }
                        tabs.add(dataSet.getValue("ACTION_NAME").toString());
                        updateTable(accountsVTsTabs, accountId, vTenantId, dataSet.getAsString("ACTION_NAME"));
                    } else if (actionType.equalsIgnoreCase("LHS_MENU") || actionType.equalsIgnoreCase("SETTINGS") || actionType.equalsIgnoreCase("SUB_ACTION_SETTINGS")) {
                        lhsMenus.add(dataSet.getValue("ACTION_NAME").toString());
                        if (accountVsMenus.containsKey(accountId)) {
                            accountVsMenus.get(accountId).add(dataSet.getValue("ACTION_NAME").toString());
                        } else {
                            accountVsMenus.put(accountId, new HashSet<>());
                            accountVsMenus.get(accountId).add(dataSet.getValue("ACTION_NAME").toString());
                        }
                        String actionName = dataSet.getAsString("ACTION_NAME");
                        // Only menus in vtMenuList are tracked per virtual tenant, while all of
                        // them still go into lhsMenus and accountVsMenus.
                        if (vtMenuList.contains(actionName)) {
                            updateTable(accountsVTsMenus, accountId, vTenantId, actionName);
                        }
                    } else if (actionType.equalsIgnoreCase("MGMT_TASK_ATTRIBUTE")) {
                        updateTable(accountsVTsTaskAttributesActionIds, accountId, vTenantId, actionId);
                    }
                }
            }
        } catch (Exception ex) {
            // A failure part way through leaves the tables with the rows read so far; nothing is
            // rolled back.
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        finally {
            // The connection and data set are closed on every path, including when building the
            // query fails before they are assigned.
            DBUtil.safeClose(connection,dataSet);
        }
    }

    /**
     * This runs at most once per JVM after a success, because the flag is set only when both
     * loaders return. Since both loaders catch their own exceptions, the flag becomes true even if
     * a query failed and left the static tables partly empty.
     */
    private static boolean setActionsVsTargets(){
        try {
            if(!isActionVsTargetsUpdated){
                setDelegatableAttributesVsValues();
                setTemplateTypeTemplateActions();
                isActionVsTargetsUpdated = true;
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return isActionVsTargetsUpdated;
    }

    /**
     * Loads, for every action, its delegatable UI components and operation parameters with their
     * default values. Both joins hang off ADSActions, so a result row can carry a component, a
     * parameter, both or neither.
     */
    public static void setDelegatableAttributesVsValues() {
        DataSet dataSet = null;
        Connection connection=null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(HDTAuthObject.ADS_ACTIONS));
            query.addSelectColumn(Column.getColumn(HDTAuthObject.ADS_ACTIONS, "ACTION_ID"));
            // The two TASK_ID and DEFAULT_VALUE_ID columns get distinct aliases because both
            // joined tables use the same column names.
            query.addSelectColumn(Column.getColumn(HDTAuthObject.ACTION_TASK_UI_COMPONENTS, "TASK_ID", "TASK_ID_UI_COMPONENTS"));
            query.addSelectColumn(Column.getColumn(HDTAuthObject.ACTION_TASK_UI_COMPONENTS, "TEMPLATE_COMP_UNIQUE_ID", "TEMPLATE_COMP_UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn(HDTAuthObject.ACTION_TASK_UI_COMPONENTS, "DEFAULT_VALUE_ID", "UI_COMPONENTS_DEFAULT_VALUE_ID"));
            query.addSelectColumn(Column.getColumn(HDTAuthObject.ACTION_TASK_PARAMETERS, "TASK_ID", "TASK_ID_PARAMETERS"));
            query.addSelectColumn(Column.getColumn(HDTAuthObject.ACTION_TASK_PARAMETERS, "OPERATION_PARAM_ID", "OPERATION_PARAM_ID"));
            query.addSelectColumn(Column.getColumn(HDTAuthObject.ACTION_TASK_PARAMETERS, "DEFAULT_VALUE_ID", "OPERATION_PARAM_DEFAULT_VALUE_ID"));

            query.addJoin(new Join(HDTAuthObject.ADS_ACTIONS, HDTAuthObject.ACTION_TASK_UI_COMPONENTS, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
            query.addJoin(new Join(HDTAuthObject.ADS_ACTIONS, HDTAuthObject.ACTION_TASK_PARAMETERS, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection= relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            // The maps are never cleared here, so a second call only adds to the existing sets;
            // repeated values have no effect.
            while (dataSet.next()) {
                if(dataSet.getValue("TEMPLATE_COMP_UNIQUE_ID")!=null){
                    // A null default value reaches updateDelegatableAttributes as null and is
                    // stored as -1.
                    updateDelegatableAttributes(tasksVsDelgatableUIComponents,dataSet.getAsLong("TASK_ID_UI_COMPONENTS"),dataSet.getAsLong("ACTION_ID"),dataSet.getAsLong("TEMPLATE_COMP_UNIQUE_ID"),(Long) dataSet.getValue("UI_COMPONENTS_DEFAULT_VALUE_ID"));
                }
                if(dataSet.getValue("OPERATION_PARAM_ID")!=null){
                    updateDelegatableAttributes(tasksVsDelgatableParameters,dataSet.getAsLong("TASK_ID_PARAMETERS"),dataSet.getAsLong("ACTION_ID"),dataSet.getAsLong("OPERATION_PARAM_ID"),(Long) dataSet.getValue("OPERATION_PARAM_DEFAULT_VALUE_ID"));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        finally {
            DBUtil.safeClose(connection,dataSet);
        }
    }

    /**
     * Fills templateTypesVsTemplateActions from every row with a TEMPLATE_TYPE_ID; rows without
     * one are skipped.
     */
    public static void setTemplateTypeTemplateActions() {
        DataSet dataSet = null;
        Connection connection=null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(HDTAuthObject.ACTION_TEMPLATE_ACTIONS));
            query.addSelectColumn(Column.getColumn(HDTAuthObject.ACTION_TEMPLATE_ACTIONS, "ACTION_ID"));
            query.addSelectColumn(Column.getColumn(HDTAuthObject.ACTION_TEMPLATE_ACTIONS, "TEMPLATE_TYPE_ID"));
            query.addSelectColumn(Column.getColumn(HDTAuthObject.ACTION_TEMPLATE_ACTIONS, "TEMPLATE_ACTION_TYPE"));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection= relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            while (dataSet.next()) {
                if(dataSet.getValue("TEMPLATE_TYPE_ID")!=null){
                    // HashBasedTable.put replaces an existing value, so when two rows share a
                    // template type and action id, the later row's TEMPLATE_ACTION_TYPE is kept.
                    templateTypesVsTemplateActions.put(dataSet.getAsLong("TEMPLATE_TYPE_ID"), dataSet.getAsLong("ACTION_ID"), dataSet.getAsLong("TEMPLATE_ACTION_TYPE"));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        finally {
            DBUtil.safeClose(connection,dataSet);
        }
    }

    /**
     * Adds one value to the set at task, action and attribute, creating the task's table or the
     * cell as needed. Example: task 10, action 3, attribute 4, value null on an empty map gives
     * {10: (3,4)→{-1}}; a later value 8 makes it {-1,8}.
     */
    private static void updateDelegatableAttributes(HashMap<Long/*taskId*/, HashBasedTable<Long/*actionId*/,Long/*referenceAttributeId*/,HashSet<Long>/*featibleValueId*/>> tasksVsDelgatableAttributes,  Long taskId, Long actionId,Long attribId,Long feasibleValueId) {
        // A missing default value is stored as -1, so a HashSet never holds null and later checks
        // can skip it by that number.
        feasibleValueId = feasibleValueId==null?-1L:feasibleValueId;
        if(tasksVsDelgatableAttributes.containsKey(taskId)){
            if (!tasksVsDelgatableAttributes.get(taskId).contains(actionId,attribId)) {
                HashSet<Long> newSet = new HashSet<>();
                newSet.add(feasibleValueId);
                tasksVsDelgatableAttributes.get(taskId).put(actionId, attribId, newSet);
            } else {
                tasksVsDelgatableAttributes.get(taskId).get(actionId,attribId).add(feasibleValueId);
            }
        }else{
            HashBasedTable <Long, Long , HashSet<Long>> table = HashBasedTable.create();
            table.put(actionId, attribId, new HashSet<>());
            table.get(actionId,attribId).add(feasibleValueId);
            tasksVsDelgatableAttributes.put(taskId,table);
        }
    }

    /**
     * Adds one value to the set at row and column, creating the set on first use. Example: putting
     * 100 then 101 at (5,7) leaves (5,7)→{100,101}; putting 100 again changes nothing.
     */
    private <R,C,V> void updateTable(HashBasedTable<R,C, HashSet<V>> table, R row , C column, V value) {
        if (table.contains(row, column)) {
            table.get(row, column).add(value);
        } else {
            HashSet<V> local = new HashSet<>();
            local.add(value);
            table.put(row, column, local);
        }
    }

    /**
     * The delegation lookup filters only by account, so a task granted on the -1 account, or on
     * any virtual tenant of this account, counts.
     */
    public boolean isTaskAllowed(Long taskId, Long accountId) {
        // A task needs both a delegation or default-admin status and a licensed MANAGEMENT module,
        // and failing either returns false.
        if (isDefaultAdmin || getDelegatedTasks(accountId).contains(taskId)) {
            // MANAGEMENT must be a key of the license manager's moduleVsService map; this is
            // checked after the delegation test and only when that test passes.
            LicenseManager licenseManager = LicenseManager.getInstance();
            if (licenseManager.moduleVsService.containsKey("MANAGEMENT")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live map, not a copy, so changes by callers show in later attribute checks.
     */
    public HashMap<Long, HashSet<Long>> getAccountVTsWithSuperAdminRole() {
        return accountVTsWithSuperAdminRole;
    }

    /**
     * Adds the user's saved reports to accountsVTsReports, each under the same account and virtual
     * tenant cells as its parent report, or under (-1,-1) when it has none. Any failure is logged
     * and stops the rest of the loop.
     */
    private void updateSavedReports(){
        try {
            // Each O365ReportCustomParams row is one saved report; its REPORT_ID points to its own
            // O365Reports row.
            SelectQuery sql = new SelectQueryImpl(Table.getTable("O365ReportCustomParams"));
            sql.addJoin(new Join("O365ReportCustomParams", "O365Reports", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1));
            sql.addSelectColumn(Column.getColumn("O365ReportCustomParams", "*"));
            // The base condition on DB_FILTER_VALUE is kept for every user; the user and account
            // conditions below narrow it further.
            Criteria savedReportsCriteria = new Criteria(Column.getColumn("O365ReportCustomParams","DB_FILTER_VALUE"), null, 1);
            // Super admins see saved reports from every user, while others see only their own.
            if(!isSuperAdmin)
                savedReportsCriteria = savedReportsCriteria.and(new Criteria(Column.getColumn("O365ReportCustomParams","USER_ID"), userId, 0));
            // Only the first element of the set is checked for -1. An unrestricted -1 account
            // mixed in among real ids can therefore still narrow the saved-report query to the
            // listed accounts.
            if(!delegatedAccounts.isEmpty() && (Long) delegatedAccounts.toArray()[0] != -1L)
                savedReportsCriteria = savedReportsCriteria.and(new Criteria(Column.getColumn("O365ReportCustomParams","O365_ACCOUNT_ID"), delegatedAccounts.toArray(), 8));
            sql.setCriteria(savedReportsCriteria);
            DataObject savedReports = CommonUtil.getPersistence().get(sql);
            // Every report row is loaded once so that both the saved report's own row and its
            // parent can be looked up in memory by id and name.
            DataObject reports = CommonUtil.getPersistence().get("O365Reports", (Criteria) null);
            // The inverted table returned here is discarded, so accountsVTsReports itself is what
            // getAccountsVTsActions scans below for each parent report.
            inverseTable(accountsVTsReports);
            // With no saved reports, accountsVTsReports keeps just the cells from setUserAction.
            if (!savedReports.isEmpty()) {
                Iterator<Row> rows = savedReports.getRows("O365ReportCustomParams");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    // The saved report's id, which is added to the table below, is distinct from
                    // the parent id looked up by name.
                    Long reportId = (Long) row.get("REPORT_ID");
                    Row parentRow = reports.getRow("O365Reports", new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, 0,false));
                    String parentReport = null;
                    Long parentReportId = null;
                    Long accId = (Long)row.get("O365_ACCOUNT_ID");
                    // A saved report with a parent inherits the accounts and virtual tenants of
                    // that parent. One without a parent is added under (-1,-1), which every lookup
                    // treats as matching all accounts and tenants.
                    if(parentRow.get("PARENT_REPORT_NAME") != null) {
                        parentReport = (String) parentRow.get("PARENT_REPORT_NAME");
                        // This assumes a report with the parent's name exists. A missing parent
                        // row would throw, and the catch below would end the whole loop.
                        parentReportId = (Long) reports.getRow("O365Reports", new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), parentReport, 0, false)).get("REPORT_ID");
                        // Parent cells come from setUserAction and from saved reports already
                        // handled earlier in this loop.
                        Map<Long, Set<Long>> accountVTIds = getAccountsVTsActions(parentReportId, accountsVTsReports);
                        // A -1 account key means the parent is granted across all accounts, so the
                        // saved report gets the wildcard cell instead of per-account cells.
                        if (accountVTIds.containsKey(-1L)) {
                            updateTable(accountsVTsReports, -1L, -1L, reportId);
                        } else if (accountVTIds.containsKey(accId)) {
                            // Example: a parent granted on (5,7) and (5,8) and a saved report on
                            // account 5 yields (5,7) and (5,8); a saved report on account 6 gets
                            // no cell.
                            Set<Long> vTS = accountVTIds.get(accId);
                            for (Long vtId : vTS) {
                                updateTable(accountsVTsReports, accId, vtId, reportId);
                            }
                        }
                    } else {
                        updateTable(accountsVTsReports, -1L, -1L, reportId);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Union of every cell's set, with no account or virtual tenant filter. Example: (5,7)→{1,2}
     * and (6,-1)→{2,3} give {1,2,3}.
     */
    public HashSet<Long> getDelegatedActions(HashBasedTable<Long,Long, HashSet<Long>> accountsVTsReports) {
        HashSet<Long> set = new HashSet<>();
        for (HashSet<Long> obj : accountsVTsReports.values()) {
            set.addAll(obj);
        }
        return set;
    }

    /**
     * Example: cells (5,7)→{1}, (5,8)→{2} and (-1,-1)→{9}; account 5 gives {1,2,9}, while account
     * 6 gives {9}.
     */
    public HashSet<Long> getDelegatedActions(HashBasedTable<Long,Long, HashSet<Long>> accountsVTsActions, Long accountId) {
        HashSet<Long> set = new HashSet<>();
        for (com.google.common.collect.Table.Cell<Long, Long, HashSet<Long>> obj : accountsVTsActions.cellSet()) {
            Long accId = obj.getRowKey();
            Long vTenantId = obj.getColumnKey();
            // Here only the account is filtered, and the virtual tenant key is ignored. A stored
            // -1 account counts for every requested account, but a requested -1 matches only the
            // -1 row.
            if (accId.equals(-1L) || accId.equals(accountId)) {
                set.addAll(obj.getValue());
            }
        }
        return set;
    }

    /**
     * Static so that the static attribute and template-type checks can call it on another object's
     * tables.
     */
    public static HashSet<Long> getDelegatedActions(HashBasedTable<Long,Long, HashSet<Long>> accountsVTsActions, Long accountId, Long vTenantId) {
        HashSet<Long> set = new HashSet<>();
        for (com.google.common.collect.Table.Cell<Long, Long, HashSet<Long>> obj : accountsVTsActions.cellSet()) {
            Long accId = obj.getRowKey();
            Long vtId = obj.getColumnKey();
            // -1 on either side acts as a wildcard. A stored -1 account or tenant matches any
            // request, and a requested -1 matches every stored key. Example: cells (5,7) and
            // (6,-1) with a request (6,9) collect only (6,-1).
            if ((accId.equals(-1L) || accountId.equals(-1L) || accId.equals(accountId)) && (vtId.equals(-1L) || vTenantId.equals(-1L) || vtId.equals(vTenantId))) {
                set.addAll(obj.getValue());
            }
        }
        return set;
    }

    /**
     * The per-tenant result for each id is merged; an empty vTenantIds set gives an empty result.
     */
    public static HashSet<Long> getDelegatedActions(HashBasedTable<Long,Long, HashSet<Long>> accountsVTsActions, Long accountId, HashSet<Long> vTenantIds) {
        HashSet<Long> set = new HashSet<>();
        for (Long vTenantId : vTenantIds) {
            set.addAll(getDelegatedActions(accountsVTsActions, accountId, vTenantId));
        }
        return set;
    }

    /**
     * The report getters answer from accountsVTsReports with the three wildcard rules of
     * getDelegatedActions: no filter, account only, or account and virtual tenant.
     */
    public HashSet<Long> getDelegatedReports() {
        return getDelegatedActions(accountsVTsReports);
    }

    public HashSet<Long> getDelegatedReports(Long accountId) {
        return getDelegatedActions(accountsVTsReports, accountId);
    }

    public HashSet<Long> getDelegatedReports(Long accountId, Long vTenantId) {
        return getDelegatedActions(accountsVTsReports, accountId, vTenantId);
    }

    /**
     * Task getters use accountsVTsTasks; the set overload unions the per-tenant results.
     */
    public HashSet<Long> getDelegatedTasks() {
        return getDelegatedActions(accountsVTsTasks);
    }

    public HashSet<Long> getDelegatedTasks(Long accountId) {
        return getDelegatedActions(accountsVTsTasks, accountId);
    }

    public HashSet<Long> getDelegatedTasks(Long accountId, Long vTenantId) {
        return getDelegatedActions(accountsVTsTasks, accountId, vTenantId);
    }

    public HashSet<Long> getDelegatedTasks(Long accountId, HashSet<Long> vTenantIds) {
        return getDelegatedActions(accountsVTsTasks, accountId, vTenantIds);
    }

    /**
     * Task data sources have only the account-level lookup.
     */
    public HashSet<Long> getDelegatedTaskDataSources(Long accId) {
        return getDelegatedActions(accountsVTsTaskDataSources, accId);
    }

    /**
     * Report profile getters read accountsVTsReportProfiles, which holds only profiles that
     * matched their account in setUserAction.
     */
    public HashSet<Long> getDelegatedReportProfile() {
        return getDelegatedActions(accountsVTsReportProfiles);
    }

    public HashSet<Long> getDelegatedReportProfile(Long accountId) {
        return getDelegatedActions(accountsVTsReportProfiles, accountId);
    }

    public HashSet<Long> getDelegatedReportProfile(Long accountId, Long vTenantId) {
        return getDelegatedActions(accountsVTsReportProfiles, accountId, vTenantId);
    }

    /**
     * Profile and parameter getters read accountsVTsProfile and accountsVTsParam, filled from
     * ACTION_PARAMS.
     */
    public HashSet<Long> getDelegatedProfiles() {
        return getDelegatedActions(accountsVTsProfile);
    }

    public HashSet<Long> getDelegatedProfiles(Long accountId) {
        return getDelegatedActions(accountsVTsProfile, accountId);
    }

    public HashSet<Long> getDelegatedProfiles(Long accountId, Long vTenantId) {
        return getDelegatedActions(accountsVTsProfile, accountId, vTenantId);
    }

    public HashSet<Long> getDelegatedParams() {
        return getDelegatedActions(accountsVTsParam);
    }

    public HashSet<Long> getDelegatedParams(Long accountId) {
        return getDelegatedActions(accountsVTsParam, accountId);
    }

    public HashSet<Long> getDelegatedParams(Long accountId, Long vTenantId) {
        // Unlike the other two-key getters this reads the single cell directly, with no -1
        // wildcard matching, and returns null when that cell is absent.
        return accountsVTsParam.get(accountId, vTenantId);
    }

    /**
     * Monitor getters have no virtual tenant overload; the account filter still counts -1 rows.
     */
    public HashSet<Long> getDelegatedMonitors() {
        return getDelegatedActions(accountsVTsMonitors);
    }

    public HashSet<Long> getDelegatedMonitors(Long accountId) {
        return getDelegatedActions(accountsVTsMonitors, accountId);
    }

    /**
     * Monitor profile and monitor parameter ids come from ACTION_MONITOR_PARAMS rows in
     * setUserAction.
     */
    public HashSet<Long> getDelegatedMonitorProfiles() {
        return getDelegatedActions(accountsVTsMonitorProfiles);
    }

    public HashSet<Long> getDelegatedMonitorProfiles(Long accountId) {
        return getDelegatedActions(accountsVTsMonitorProfiles, accountId);
    }

    public HashSet<Long> getDelegatedMonitorParams() {
        return getDelegatedActions(accountsVTsMonitorParams);

    }

    public HashSet<Long> getDelegatedMonitorParams(Long accountId) {
        return getDelegatedActions(accountsVTsMonitorParams, accountId);

    }

    /**
     * Static, and it goes through getHDTAuthObject, so it may build and cache the object for
     * userId first. Example: template type 2 maps action 11 to type 100 and action 12 to 101; with
     * delegated actions {11} the result is {100}.
     */
    public static HashSet<Long> getDelegatedActionsForTemplateType(Long userId, Long accountId, Long vTenantId, Long templateTypeId) {
        HashSet<Long> delegatedActionsForTemplateType = new HashSet<>();
        // The wildcard lookup means actions granted on the -1 account or tenant count for any
        // requested account and tenant.
        HashSet<Long> delegatedActions = getDelegatedActions(getHDTAuthObject(userId).accountsVTsTemplateActionTypeActions, accountId, vTenantId);
        // An empty delegation set skips the loop and returns an empty set. Result values are
        // template action types, not action ids.
        if(templateTypesVsTemplateActions.containsRow(templateTypeId) && delegatedActions.size() > 0){
            Map<Long,Long> actionVsTemplateActions = templateTypesVsTemplateActions.row(templateTypeId);
            for (Long actionId : actionVsTemplateActions.keySet()) {
                if(delegatedActions.contains(actionId))
                    delegatedActionsForTemplateType.add(actionVsTemplateActions.get(actionId));
            }
        }
        return delegatedActionsForTemplateType;
    }

    /**
     * Sorts one attribute value into the delegated or the non-delegated map, depending on whether
     * its action is delegated. Example: attribute 5 has value 20 via delegated action 1 and values
     * 20 and 21 via undelegated action 2; in either cell order the non-delegated map ends as
     * {5:{21}}.
     */
    private static void checkAndUpdateAttribDelegationMapping(Long actionId, Long attribId, Long feasibleValueId, HashSet<Long> delegatedActions, HashMap<Long, HashSet<Long>> delegatedAttribsVsValues, HashMap<Long, HashSet<Long>> nonDelegatedAttribsVsValues) {
        // An action outside delegatedActions counts as not delegated, which includes every action
        // the caller removed with retainAll.
        if(!delegatedActions.contains(actionId)) {
            if(!nonDelegatedAttribsVsValues.containsKey(attribId)){
                HashSet<Long> newSet = new HashSet<>();
                // -1 stands for a missing default value (see updateDelegatableAttributes). It
                // creates the attribute key with an empty set but is never stored as a value.
                if(feasibleValueId != null && feasibleValueId != -1L)
                    newSet.add(feasibleValueId);
                nonDelegatedAttribsVsValues.put(attribId, newSet);
            } else {
                if(feasibleValueId != null && feasibleValueId != -1L)
                    nonDelegatedAttribsVsValues.get(attribId).add(feasibleValueId);
            }
        } else {

            // A delegated value is recorded so that a later undelegated copy of the same value can
            // be cancelled against it.
            if (!delegatedAttribsVsValues.containsKey(attribId)) {
                HashSet<Long> newSet = new HashSet<>();
                if(feasibleValueId != null && feasibleValueId != -1L)
                    newSet.add(feasibleValueId);
                delegatedAttribsVsValues.put(attribId, newSet);
            } else {
                if(feasibleValueId != null && feasibleValueId != -1L)
                    delegatedAttribsVsValues.get(attribId).add(feasibleValueId);
            }
        }
        // When an attribute is both delegated and not delegated through different actions, the
        // delegated side wins for each value. A value is removed from the non-delegated set once
        // it appears in the delegated one, and the attribute is dropped when nothing is left. An
        // attribute with no feasible values on either side is dropped altogether.
        if(nonDelegatedAttribsVsValues.containsKey(attribId) && delegatedAttribsVsValues.containsKey(attribId)) {
            if(feasibleValueId != null && feasibleValueId != -1L) {
                if (delegatedAttribsVsValues.get(attribId).contains(feasibleValueId) && nonDelegatedAttribsVsValues.get(attribId).contains(feasibleValueId)) {
                    nonDelegatedAttribsVsValues.get(attribId).remove(feasibleValueId);
                }
                if(nonDelegatedAttribsVsValues.get(attribId).size() == 0){
                    nonDelegatedAttribsVsValues.remove(attribId);
                }
            }else{
                if (delegatedAttribsVsValues.get(attribId).size() == 0 && nonDelegatedAttribsVsValues.get(attribId).size() == 0) {
                    nonDelegatedAttribsVsValues.remove(attribId);
                }
            }
        }
    }

    /**
     * Returns, for one task, a map from component unique id to the default value ids the
     * technician was not granted on that account and virtual tenant. An empty map means no
     * component is restricted; a key with an empty set comes only from -1 values.
     */
    public static HashMap<Long, HashSet<Long>> getNonDelegatedUIComponentsForTask(Long userId, Long accountId, Long vTenantId, Long taskId) throws Exception {
        // Without attribute delegation in the license, nothing is reported as restricted.
        if (!LicenseManager.isAttributeDelegationAllowed())
            return new HashMap<>();
        // The static action-vs-target caches must be loaded before any lookup. If loading keeps
        // failing the request is refused rather than answered from empty caches.
        if (!setActionsVsTargets())
            throw new IllegalAccessException("o365.hdt_auth_object.msg.error.get_deleated_attributes_error");
        // When virtual tenants are not supported, -1 widens the lookup to all tenant cells.
        vTenantId = VirtualTenantsHandler.isVirtualTenantSupported()?vTenantId:-1L;
        // The lookup may build the user's auth object if it is not cached.
        HDTAuthObject authObject = getHDTAuthObject(userId);
        // Default admins, and accounts whose super-admin role covers the requested virtual tenant
        // (or any tenant when -1), get an empty map, meaning nothing is hidden. Only other
        // technicians are filtered.
        if (!(authObject.isDefaultAdmin || (authObject.accountVTsWithSuperAdminRole.containsKey(accountId) && (vTenantId == -1L || authObject.accountVTsWithSuperAdminRole.get(accountId).contains(vTenantId))))) {
            // The delegated map only serves to cancel values during the loop and is not returned.
            HashMap<Long, HashSet<Long>> nonDelegatedUIComponentsForTask = new HashMap<>();
            HashMap<Long, HashSet<Long>> delegatedUIComponentsForTask = new HashMap<>();
            // getDelegatedActions returns a new set, so the retainAll below leaves the auth
            // object's own table unchanged.
            HashSet<Long> delegatedActions = getDelegatedActions(authObject.accountsVTsTaskAttributesActionIds, accountId, vTenantId);
            if (tasksVsDelgatableUIComponents.containsKey(taskId)) {
                // Only actions that actually carry delegatable components for this task are kept.
                // If none remain, the result stays empty and every component is left visible.
                delegatedActions.retainAll(tasksVsDelgatableUIComponents.get(taskId).rowKeySet());
                if (delegatedActions.size() > 0) {
                    // Every cell of the task is visited, including actions the user lacks, so
                    // their values land in the non-delegated map.
                    for (com.google.common.collect.Table.Cell<Long, Long, HashSet<Long>> obj : tasksVsDelgatableUIComponents.get(taskId).cellSet()) {
                        Long actionId = obj.getRowKey();
                        Long attribId = obj.getColumnKey();
                        HashSet<Long> feasibleValueIds = obj.getValue();
                        for (Long feasibleValueId : feasibleValueIds) {
                            checkAndUpdateAttribDelegationMapping(actionId, attribId, feasibleValueId, delegatedActions, delegatedUIComponentsForTask, nonDelegatedUIComponentsForTask);
                        }
                    }
                }
            }
            // A task with no delegatable components also returns this empty map.
            return nonDelegatedUIComponentsForTask;
        }
        // Reached for default admins and for accounts whose super-admin role covers the requested
        // tenant.
        return new HashMap<>();
    }

    /**
     * Same flow as the UI-component check, over tasksVsDelgatableParameters, returning operation
     * parameter ids mapped to their non-delegated default value ids.
     */
    public static HashMap<Long, HashSet<Long>> getNonDelegatedOperationParamsForTask(Long userId, Long accountId, Long vTenantId, Long taskId) throws Exception {
        if (!LicenseManager.isAttributeDelegationAllowed())
            return new HashMap<>();
        if (!setActionsVsTargets())
            throw new IllegalAccessException("o365.hdt_auth_object.msg.error.get_deleated_attributes_error");
        vTenantId = VirtualTenantsHandler.isVirtualTenantSupported()?vTenantId:-1L;
        HDTAuthObject authObject = getHDTAuthObject(userId);
        // Same rule as the UI-component check: default admins and super-admin accounts covering
        // the tenant see no restricted parameters.
        if (!(authObject.isDefaultAdmin || (authObject.accountVTsWithSuperAdminRole.containsKey(accountId) && (vTenantId == -1L || authObject.accountVTsWithSuperAdminRole.get(accountId).contains(vTenantId))))) {
            // As with UI components, only the non-delegated map is returned.
            HashMap<Long, HashSet<Long>> nonDelegatedOperationParamsForTask = new HashMap<>();
            HashMap<Long, HashSet<Long>> delegatedOperationParamsForTask = new HashMap<>();
            // A fresh set again, so retainAll below does not change the auth object.
            HashSet<Long> delegatedActions = getDelegatedActions(authObject.accountsVTsTaskAttributesActionIds, accountId, vTenantId);
            if (tasksVsDelgatableParameters.containsKey(taskId)) {
                // Only actions that actually carry delegatable parameters for this task are kept.
                // If none remain, the result stays empty and every parameter is left visible.
                delegatedActions.retainAll(tasksVsDelgatableParameters.get(taskId).rowKeySet());
                if (delegatedActions.size() > 0) {
                    for (com.google.common.collect.Table.Cell<Long, Long, HashSet<Long>> obj : tasksVsDelgatableParameters.get(taskId).cellSet()) {
                        Long actionId = obj.getRowKey();
                        Long attribId = obj.getColumnKey();
                        HashSet<Long> feasibleValueIds = obj.getValue();
                        for (Long feasibleValueId : feasibleValueIds) {
                            checkAndUpdateAttribDelegationMapping(actionId, attribId, feasibleValueId, delegatedActions, delegatedOperationParamsForTask, nonDelegatedOperationParamsForTask);
                        }
                    }
                }
            }
            // A task with no delegatable parameters returns this empty map.
            return nonDelegatedOperationParamsForTask;
        }
        return new HashMap<>();
    }

    /**
     * Groups, by account, the virtual tenants whose cell contains the action; stored -1 keys come
     * back as they are, with no wildcard expansion. Example: (5,7)→{100}, (5,8)→{100} and
     * (6,9)→{101} give {5:{7,8}} for action 100.
     */
    public <K> Map<Long/*accountId*/,Set<Long>/*vTenantIds*/> getAccountsVTsActions(K action, HashBasedTable<Long,Long, HashSet<K>> accountsVTsActions) {
        HashMap<Long,Set<Long>> map = new HashMap<>();
        // The default admin has no populated tables, so it is answered with a single wildcard
        // entry, -1 mapped to {-1}.
        if (isDefaultAdmin) {
            HashSet<Long> local = new HashSet<>();
            local.add(-1L);
            map.put(-1L,local);
            return map;
        } else {
            // Any value type works because the action is matched with contains on each cell's set,
            // for example a tab name in accountsVTsTabs or a report id in accountsVTsReports.
            for (com.google.common.collect.Table.Cell<Long, Long, HashSet<K>> obj : accountsVTsActions.cellSet()) {
                Long accountId = obj.getRowKey();
                Long vTenantId = obj.getColumnKey();
                if (obj.getValue().contains(action)) {
                    if (map.containsKey(accountId))
                        map.get(accountId).add(vTenantId);
                    else {
                        HashSet<Long> local = new HashSet<>();
                        local.add(vTenantId);
                        map.put(accountId, local);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Returns the virtual tenant ids granting the action on one account. Example: (5,7)→{100} and
     * (-1,-1)→{100}; account 5 gives {7,-1}, account 6 gives {-1}.
     */
    public <K> HashSet<Long> getAccountsVTsActions(K action, Long accountId, HashBasedTable<Long,Long, HashSet<K>> accountsVTsActions) {
        HashSet<Long> delegatedVTs = new HashSet<>();
        if (isDefaultAdmin) {
            delegatedVTs.add(-1L);
            return delegatedVTs;
        } else {
            // A -1 in the result means the action is granted on all tenants, and callers receive
            // it unchanged.
            for (com.google.common.collect.Table.Cell<Long, Long, HashSet<K>> obj : accountsVTsActions.cellSet()) {
                Long accId = obj.getRowKey();
                Long vTenantId = obj.getColumnKey();
                // A -1 on either the stored or the requested account matches, but the virtual
                // tenant is not filtered.
                if (obj.getValue().contains(action) && (accId.equals(-1L) || accountId.equals(-1L) || accId.equals(accountId))) {
                    delegatedVTs.add(vTenantId);
                }
            }
        }
        return delegatedVTs;
    }

    /**
     * Report wrappers read accountsVTsReports, which by now also holds saved reports.
     */
    public Map<Long/*accountId*/,Set<Long>/*vTenetIds*/> getAccountsVTsReports(Long reportId) {
        return getAccountsVTsActions(reportId, accountsVTsReports);
    }

    public HashSet<Long> getAccountsVTsReports(Long accountId, Long reportId) {
        return getAccountsVTsActions(reportId,accountId, accountsVTsReports);
    }

    /**
     * Task wrappers read accountsVTsTasks.
     */
    public Map<Long/*accountId*/,Set<Long>/*vTenetIds*/> getAccountsVTsTasks(Long taskId) {
        return getAccountsVTsActions(taskId, accountsVTsTasks);
    }

    public HashSet<Long> getAccountsVTsTasks(Long accountId, Long taskId) {
        return getAccountsVTsActions(taskId,accountId, accountsVTsTasks);
    }

    /**
     * Report profile wrappers read accountsVTsReportProfiles.
     */
    public Map<Long/*accountId*/,Set<Long>/*vTenetIds*/> getAccountsVTsReportProfiles(Long reportProfileId) {
        return getAccountsVTsActions(reportProfileId, accountsVTsReportProfiles);
    }

    public HashSet<Long> getAccountsVTsReportProfiles(Long accountId, Long reportProfileId) {
        return getAccountsVTsActions(reportProfileId,accountId, accountsVTsReportProfiles);
    }


    /**
     * Looks the given id up among the TEMPLATE_TYPE_ID values in accountsVTsTemplateTypes.
     */
    public Map<Long/*accountId*/,Set<Long>/*vTenetIds*/> getAccountsVTsTemplateTypes(Long actionId) {
        return getAccountsVTsActions(actionId,accountsVTsTemplateTypes);
    }

    /**
     * Tabs are matched by action name, as stored in accountsVTsTabs.
     */
    public Map<Long/*accountId*/,Set<Long>/*vTenetIds*/> getAccountsVTsTabs(String actionName){
        return getAccountsVTsActions(actionName,accountsVTsTabs);
    }

    /**
     * Only menus in vtMenuList and MAIL_INSTANT_SEARCH have cells in accountsVTsMenus, so other
     * menu names return an empty map for non-default admins.
     */
    public Map<Long/*accountId*/,Set<Long>/*vTenetIds*/> getAccountsVTsMenus(String menuName){
        return getAccountsVTsActions(menuName,accountsVTsMenus);
    }

    /**
     * Account-level form of the menu lookup, using the same -1 account matching as the other
     * two-argument getters.
     */
    public HashSet<Long> getAccountsVTsMenus(Long accountId, String menuName){ return getAccountsVTsActions(menuName,accountId,accountsVTsMenus);}

    /**
     * Monitor report profile ids, as filtered by account in setUserAction.
     */
    public Map<Long/*accountId*/,Set<Long>/*vTenetIds*/> getAccountsVTsMonitors(Long actionId){
        return getAccountsVTsActions(actionId,accountsVTsMonitors);
    }

    /**
     * Turns account × vTenant → values into account × value → vTenants.
     */
    private HashBasedTable<Long,Long,HashSet<Long>> inverseTable(HashBasedTable<Long,Long,HashSet<Long>> actionVTS) {
        HashBasedTable<Long, Long, HashSet<Long>> newTable = HashBasedTable.create();
        for (com.google.common.collect.Table.Cell<Long, Long, HashSet<Long>> cell : actionVTS.cellSet()) {
            Long accId = cell.getRowKey();
            Long vTenantId = cell.getColumnKey();
            HashSet<Long> values = cell.getValue();
            // Example: (5,7)→{100,101} and (5,8)→{100} become (5,100)→{7,8} and (5,101)→{7}; the
            // account stays the row key.
            for (Long value : values) {
                if (newTable.contains(accId, value)) {
                    newTable.get(accId, value).add(vTenantId);
                } else {
                    HashSet<Long> vts = new HashSet<>();
                    vts.add(vTenantId);
                    newTable.put(accId, value, vts);
                }
            }
        }
        return newTable;
    }

    /**
     * Turns account → menu names into menu name → accounts.
     */
    private HashMap<String,HashSet<Long>> inverseMap(HashMap<Long,HashSet<String>> map) {
        HashMap<String, HashSet<Long>> newMap = new HashMap<>();
        for (Long key : map.keySet()) {
            HashSet<String> values = map.get(key);
            for (String val : values) {
                if (newMap.containsKey(val)) {
                    newMap.get(val).add(key);
                } else {
                    HashSet<Long> newSet = new HashSet<>();
                    newSet.add(key);
                    newMap.put(val, newSet);
                }
            }
        }
        return newMap;
    }

    /**
     * A new map is built on every call from accountVsMenus, so callers may change it without
     * touching this object; a -1 account can appear among the ids.
     */
    public HashMap<String,HashSet<Long>> getMenuVsAccounts(){
        return inverseMap(accountVsMenus);
    }

}
