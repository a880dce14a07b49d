/*
 * Holds the sets of role, action, API and UI table IDs a user may use, loaded by one joined query
 * and cached per user. getUserDelegationObject looks in a map stored in CacheHandler under
 * USER_STATIC_RESOURCE_CACHE and, on a miss, builds a new instance and stores it;
 * removeDelegationObject drops a user's entry so the next lookup reloads from the database. The
 * user-to-role joins and the user filter come from a pluggable DelegationObjectInterface, while
 * the remaining joins are fixed here. The access checks are plain set membership tests on the
 * loaded IDs.
 */
package com.calvodex.ads.fw.common.delegation.role;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserDelegationObject implements Serializable {

    private Set<Long> roleIds;
    private Set<Long> apiIds;
    private Set<Long> actionIds;
    private Set<Long> uiTableIds;
    private static final Logger LOGGER = Logger.getLogger(UserDelegationObject.class.getName());
    /**
     * Resolved once by getDelegationObject and reused for every later load.
     */
    private static DelegationObjectInterface delegationObjectInterface = null;

    /**
     *
     * @return the interface of delegation object
     * @throws java.lang.Exception
     */
    private static DelegationObjectInterface getDelegationObject() throws Exception {
        if (delegationObjectInterface == null) {
            // An implementation registered under DELEGATION_OBJECT_IMPL takes precedence;
            // DefaultDelegationObjectImpl is used only when the factory returns null.
            delegationObjectInterface = (DelegationObjectInterface) ObjectFactory.getInstance().getImpl("DELEGATION_OBJECT_IMPL");
            if (delegationObjectInterface == null) {
                delegationObjectInterface = new DefaultDelegationObjectImpl();
            }
        }
        return delegationObjectInterface;
    }

    /**
     * Returns all the roles (with actions) associated to this user.
     *
     * @return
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
            // Any failure, such as the constructor's query throwing, is logged at FINER and the
            // method returns null, so callers must handle a null result; nothing is cached in that
            // case.
            LOGGER.log(Level.FINER, "Unable to get ADSStaticResource for userId {0}", userId);
        }
        return null;
    }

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

    private static synchronized void addToCache(Long userId, UserDelegationObject userStaticResource) {
        Map<Long, UserDelegationObject> cache = (Map<Long, UserDelegationObject>) CacheHandler.get("USER_STATIC_RESOURCE_CACHE");
        // The first addition creates the map and the put below stores it; holding the class lock
        // keeps two concurrent first additions from each storing a separate map.
        if (cache == null) {
            cache = new ConcurrentHashMap<Long, UserDelegationObject>();
        }
        cache.put(userId, userStaticResource);
        CacheHandler.put("USER_STATIC_RESOURCE_CACHE", cache);
    }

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
     *
     * @return all allowed actions
     */
    public Set<Long> getAllowedActions() {
        // Returns the set itself rather than a copy, so a caller that changes it alters the cached
        // object that every later lookup for this user shares.
        return actionIds;
    }

    public boolean isUserInRole(Long roleId) {
        return roleIds.contains(roleId);
    }

    /**
     * Returns true whether or not a cache map or an entry for the user existed.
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

    /**
     * Loads the roles, actions, APIs and UI tables allowed for the user.
     * @param userId
     * @throws Exception
     */
    public UserDelegationObject(Long userId) throws Exception {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
        getDelegationObject().modifySelectQuery(selectQuery, userId);
        // 2 is an inner join, 1 a left join
        selectQuery.addJoin(new Join(RoleConstants.ADS_ROLES, RoleConstants.ADS_ROLE_VS_ACTIONS, new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
        selectQuery.addJoin(new Join(RoleConstants.ADS_ROLE_VS_ACTIONS, RoleConstants.ADS_ACTIONS, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 2));
        // The API and UI table links use left joins, so an action with no API or table rows still
        // reaches actionIds; because the role and action joins are inner, a role with no actions
        // yields no rows and is absent from roleIds.
        selectQuery.addJoin(new Join(RoleConstants.ADS_ACTIONS, RoleConstants.ADS_ACTION_VS_API, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
        selectQuery.addJoin(new Join(RoleConstants.ADS_ACTIONS, RoleConstants.ADS_ACTION_VS_UI_TABLE, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
        // Selecting every column makes the DataObject hold rows of each joined table, which the
        // loops below read separately by table name.
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.setCriteria(getDelegationObject().getCriteria(userId));
        // The role adapter receives the finished query, and the query it returns is the one
        // actually executed.
        selectQuery = ObjectFactory.getInstance().getRoleAdapter().finalizeUserDelegationSelectQuery(selectQuery);
        DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);
        // Each table's rows are gathered into a HashSet, so an ID repeated across rows is kept
        // once.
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
        apiIds = new HashSet<Long>();
        while (apis.hasNext()) {
            Row api = (Row) apis.next();
            apiIds.add((Long) api.get(RoleConstants.API_ID));
        }
        Iterator uiTables = dataObject.getRows(RoleConstants.ADS_ACTION_VS_UI_TABLE);
        uiTableIds = new HashSet<Long>();
        while (uiTables.hasNext()) {
            Row uiTable = (Row) uiTables.next();
            uiTableIds.add((Long) uiTable.get(RoleConstants.TABLEID));
        }
    }

}
