/*
 * Captures, per user, the sets of role, action, API and UI-table ids reached through the roles
 * delegated to that user, and answers membership checks against them. getUserDelegationObject
 * looks in the map cached under USER_STATIC_RESOURCE_CACHE first, and builds and stores a new
 * object only on a miss. The constructor fills all four sets from one joined query, and nothing
 * shown here refills them afterwards. After a user's roles change, the entry has to be dropped
 * with removeDelegationObject so that the next lookup reloads it.
 */
package com.calvodex.ads.fw.common.delegation.role;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.delegation.TechnicianConstants;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserDelegationObject {
    /**
     * The four id sets are assigned only in the constructor.
     */
    private Set<Long> roleIds;

    private Set<Long> apiIds;

    private Set<Long> actionIds;

    private Set<Long> uiTableIds;

    private static final Logger LOGGER = Logger.getLogger(UserDelegationObject.class.getName());

    /**
     * Returns null rather than throwing when building the object fails, and logs that only at
     * FINER. If two threads miss at once, each builds an object and the later put replaces the
     * earlier one.
     */
    public static UserDelegationObject getUserDelegationObject(Long userId) {
        try {
            UserDelegationObject userStaticResource = collectFromCache(userId);
            if (userStaticResource == null) {
                userStaticResource = new UserDelegationObject(userId);
                addToCache(userId, userStaticResource);
            }
            return userStaticResource;
        } catch (Exception e) {
            LOGGER.log(Level.FINER, "Unable to get ADSStaticResource for userId {0}", userId);
        }
        return null;
    }

    /**
     * Reads without locking. Returns null both when the cache map is absent and when the user has
     * no entry.
     */
    private static UserDelegationObject collectFromCache(Long userId) {
        Map<Long, UserDelegationObject> cache = (Map<Long, UserDelegationObject>) CacheHandler.get("USER_STATIC_RESOURCE_CACHE");
        if (cache != null) {
            UserDelegationObject resource = cache.get(userId);
            if (resource != null) {
                return resource;
            }
        }
        return null;
    }

    private static void addToCache(Long userId, UserDelegationObject userStaticResource) {
        // The lock covers creating the map and putting into it, so two first-time writers cannot
        // each install a separate map and lose one entry.
        synchronized (UserDelegationObject.class) {
            Map<Long, UserDelegationObject> cache = (Map<Long, UserDelegationObject>) CacheHandler.get("USER_STATIC_RESOURCE_CACHE");
            if (cache == null) {
                cache = new ConcurrentHashMap<>();
            }
            cache.put(userId, userStaticResource);
            // The map is put back after every insert, so a newly created map gets registered with
            // CacheHandler.
            CacheHandler.put("USER_STATIC_RESOURCE_CACHE", cache);
        }
    }

    public UserDelegationObject(Long userId) throws Exception {
        // Collects the roles delegated to the user along with their actions, APIs and UI tables
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(TechnicianConstants.TECHNICIAN_DELEGATED_ROLES));
        // Inner joins drop a delegated role that has no actions, so that role never enters roleIds
        // and isUserInRole is false for it. The two left joins keep an action even when it has no
        // API or UI table mapping.
        selectQuery.addJoin(new Join(TechnicianConstants.TECHNICIAN_DELEGATED_ROLES, RoleConstants.ADS_ROLES, new String[]{RoleConstants.ROLE_ID}, new String[]{RoleConstants.ROLE_ID}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join(RoleConstants.ADS_ROLES, RoleConstants.ADS_ROLE_VS_ACTIONS, new String[]{RoleConstants.ROLE_ID}, new String[]{RoleConstants.ROLE_ID}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join(RoleConstants.ADS_ROLE_VS_ACTIONS, RoleConstants.ADS_ACTIONS, new String[]{RoleConstants.ACTION_ID}, new String[]{RoleConstants.ACTION_ID}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join(RoleConstants.ADS_ACTIONS, RoleConstants.ADS_ACTION_VS_API, new String[]{RoleConstants.ACTION_ID}, new String[]{RoleConstants.ACTION_ID}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join(RoleConstants.ADS_ACTIONS, RoleConstants.ADS_ACTION_VS_UI_TABLE, new String[]{RoleConstants.ACTION_ID}, new String[]{RoleConstants.ACTION_ID}, Join.LEFT_JOIN));
        // Every column of every joined table is selected, so the DataObject carries rows for each
        // table read below.
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn(TechnicianConstants.TECHNICIAN_DELEGATED_ROLES, TechnicianConstants.USER_ID), userId, QueryConstants.EQUAL));
        // The role adapter sees the query last, and the query it returns, not selectQuery, is the
        // one executed.
        SelectQuery finalizedSelectQuery = ObjectFactory.getInstance().getRoleAdapter().finalizeUserDelegationSelectQuery(selectQuery);
        DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(finalizedSelectQuery);
        // getRows gives each table's rows separately, and the HashSets collapse duplicates made by
        // the joins. For example, a role with three actions adds one role id and three action ids.
        Iterator roles = dataObject.getRows(RoleConstants.ADS_ROLES);
        roleIds = new HashSet<Long>();
        while (roles.hasNext()) {
            Row role = (Row) roles.next();
            roleIds.add((Long) role.get(RoleConstants.ROLE_ID));
        }
        Iterator actions = dataObject.getRows(RoleConstants.ADS_ACTIONS);
        actionIds = new HashSet<Long>();
        while (actions.hasNext()) {
            Row action = (Row) actions.next();
            actionIds.add((Long) action.get(RoleConstants.ACTION_ID));
        }
        Iterator apis = dataObject.getRows(RoleConstants.ADS_ACTION_VS_API);
        apiIds = new HashSet<>();
        while (apis.hasNext()) {
            Row api = (Row) apis.next();
            apiIds.add((Long) api.get(RoleConstants.API_ID));
        }
        Iterator uiTables = dataObject.getRows(RoleConstants.ADS_ACTION_VS_UI_TABLE);
        uiTableIds = new HashSet<>();
        while (uiTables.hasNext()) {
            Row uiTable = (Row) uiTables.next();
            uiTableIds.add((Long) uiTable.get(RoleConstants.TABLEID));
        }
    }

    /**
     * The checks are set lookups against ids fixed when the object was built.
     */
    public boolean isAPIAccessible(Long apiId) {
        return apiIds.contains(apiId);
    }

    public boolean isUITableAccessible(Long tableId) {
        return uiTableIds.contains(tableId);
    }

    public boolean isActionAllowed(Long actionId) {
        return actionIds.contains(actionId);
    }

    /**
     * Returns the internal set itself, so a caller that changes it alters this cached object for
     * every later check.
     */
    public Set<Long> getAllowedActions() {
        return actionIds;
    }

    public boolean isUserInRole(Long roleId) {
        return roleIds.contains(roleId);
    }

    /**
     * Returns true in every case, whether or not the cache or the entry existed. The map is put
     * back after removal, as addToCache does after insertion.
     */
    public static boolean removeDelegationObject(Long userId) {
        Map<Long, UserDelegationObject> cache = (Map<Long, UserDelegationObject>) CacheHandler.get("USER_STATIC_RESOURCE_CACHE");
        if (cache == null) {
            return true;
        }
        cache.remove(userId);
        CacheHandler.put("USER_STATIC_RESOURCE_CACHE", cache);
        return true;
    }
}
