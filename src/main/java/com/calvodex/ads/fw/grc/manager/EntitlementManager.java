package com.calvodex.ads.fw.grc.manager;

import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.grc.util.EntitlementUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * This class should be implemented for every application that provides entitlements.
 *
 * To get the instance of the manager, use {@link #getManagerInstance(Long, Properties)}.
 * Properties are mainly used to pass mute data between the manager methods.
 *
 * eg: <code>EntitlementManager.getManagerInstance(12L, new Properties());</code>
 */
public abstract class EntitlementManager {
    /**
     * Built lazily on first lookup and then shared by every caller; volatile so a thread that
     * skips the lock still sees a fully assigned map.
     */
    private static volatile Map<Long, EntitlementManager> entitlementManagerMap;
    protected final ThreadLocal<Properties> managerProps;

    {
        // One slot per thread, so concurrent callers of the same shared manager instance each keep
        // their own execution properties.
        managerProps = new ThreadLocal<>();
    }

    /**
     * This method returns the entitlement manager map with Key as entitlement category ID and Value as
     * {@link EntitlementManager} instance.
     *
     * @return {@link Map} - entitlement manager map.
     */
    private static Map<Long, EntitlementManager> getEntitlementManagerMap() {
        // Double-checked locking: the outer check avoids the lock once the map exists, the inner
        // one stops two threads from both building it.
        if (entitlementManagerMap == null) {
            synchronized (EntitlementManager.class) {
                if (entitlementManagerMap == null) {
                    entitlementManagerMap = EntitlementUtils.getEntitlementManagerMap();
                }
            }
        }

        return entitlementManagerMap;
    }

    /**
     * This method returns the entitlement manager instance for the given entitlement category ID.
     *
     * @param entitlementCategoryId {@link Long} - entitlement category ID.
     * @return {@link EntitlementManager} - entitlement manager instance.
     */
    public static EntitlementManager getManagerInstance(Long entitlementCategoryId) {
        Map<Long, EntitlementManager> entitlementManagerMap = getEntitlementManagerMap();
        // An unknown category ID raises RESOURCE_NOT_FOUND instead of returning null, so callers
        // never get a null manager.
        if (entitlementManagerMap.containsKey(entitlementCategoryId)) {
            return entitlementManagerMap.get(entitlementCategoryId);
        } else {
            throw new ADSException(ADSInternalError.RESOURCE_NOT_FOUND,
                    "ads.grc.error.detail.entitlement_category_not_found");
        }
    }

    /**
     * This method returns the entitlement manager instance for the given entitlement category ID.
     *
     * @param entitlementCategoryId  {@link Long} - entitlement category ID.
     * @param managerExecutionProperties {@link Properties} - Properties.
     * @return {@link EntitlementManager} - entitlement manager instance.
     */
    public static EntitlementManager getManagerInstance(Long entitlementCategoryId, Properties managerExecutionProperties) {
        EntitlementManager entitlementManager = getManagerInstance(entitlementCategoryId);
        // The manager is shared, so these properties attach only to the calling thread; another
        // thread calling this for the same category does not overwrite them.
        entitlementManager.managerProps.set(managerExecutionProperties);

        return entitlementManager;
    }

    /**
     * This method returns the managerExecutionProperties.
     *
     * @return {@link Properties}
     */
    protected Properties getManagerProps() {
        // Returns null on a thread that never went through getManagerInstance(Long, Properties) or
        // after clearManagerProps.
        return managerProps.get();
    }

    /**
     * Call this method to clear the managerProps from memory after the execution.
     */
    protected void clearManagerProps() {
        // Needed on pooled threads, otherwise the properties stay attached and leak into the next
        // task run on that thread.
        managerProps.remove();
    }

    /**
     * This method is responsible for triggering the whole process of the entitlement sync and custom table(entitlement
     * table) creation.
     */
    public abstract void triggerEntitlementSync();

    /**
     * This method is responsible for copying the data from staging table to staging entitlement table.
     */
    public abstract void copyDataToEntitlementsTable();

    /**
     * Adds mentioned entitlements to given user or group. This method accepts list of entitlements as parameter.
     *
     * @param domainName {@link String} -  domain name
     * @param entitlementObjectIds List of {@link String} - Entitlement object ids
     * @param userIdentifiers {@link List<Object>} - account names
     * @return JSONObject of success and failed users.
     */
    public abstract JSONObject addEntitlements(String domainName, List<String> entitlementObjectIds,
                                               List<Object> userIdentifiers);

    /**
     * Adds mentioned entitlements to given user or group. This method accepts one entitlements as parameter.
     *
     * @param domainName {@link String} -  domain name
     * @param entitlementObjectId Instance of {@link String} - Entitlement object id
     * @param userIdentifiers {@link List<Object>} - account names
     * @return JSONObject of success and failed users.
     */
    public JSONObject addEntitlementToUsers(String domainName, String entitlementObjectId, List<Object> userIdentifiers) {
        // Wraps the single ID in an immutable one-element list, so implementations of
        // addEntitlements must not modify the list they receive.
        return addEntitlements(domainName, Collections.singletonList(entitlementObjectId), userIdentifiers);
    }

    /**
     * Removes mentioned entitlements to given user or group. This method accepts list of entitlements as parameter.
     *
     * @param domainName {@link String} -  domain name
     * @param entitlementObjectIds List of{@link String} - Entitlement object ids
     * @param userIdentifiers {@link List<Object>} - account names
     * @return JSONObject of success and failed users.
     */
    public abstract JSONObject removeEntitlements(String domainName, List<String> entitlementObjectIds,
                                                  List<Object> userIdentifiers);

    /**
     * Removes mentioned entitlements to given user or group. This method accepts one entitlements as parameter.
     *
     * @param domainName {@link String} -  domain name
     * @param entitlementObjectId   {@link String} - Entitlement object id
     * @param userIdentifiers {@link List<Object>} - account names
     * @return JSONObject of success and failed users.
     */
    public JSONObject removeEntitlementToUsers(String domainName, String entitlementObjectId, List<Object> userIdentifiers) {
        // Same single-element immutable list as addEntitlementToUsers; removeEntitlements must not
        // modify it.
        return removeEntitlements(domainName, Collections.singletonList(entitlementObjectId), userIdentifiers);
    }
}
