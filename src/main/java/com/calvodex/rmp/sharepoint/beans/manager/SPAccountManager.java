package com.calvodex.rmp.sharepoint.beans.manager;

import com.calvodex.rmp.sharepoint.beans.SPTenant;

import java.util.concurrent.ConcurrentHashMap;

/**
 * One {@link SPTenant} per configured SharePoint account, shared by every operation of the server.
 */
public class SPAccountManager {

    private static final SPAccountManager COLLECTION_MANAGER = new SPAccountManager();

    private final ConcurrentHashMap<Long, SPTenant> tenants = new ConcurrentHashMap<>();

    private SPAccountManager() {
    }

    public static SPAccountManager getCollectionManager() {
        return COLLECTION_MANAGER;
    }

    public SPTenant getSPTenant(long spAccountId) {
        // Atomic, so every caller for one account id shares the same SPTenant and its locks and
        // maps. Entries are never removed.
        return tenants.computeIfAbsent(spAccountId, SPTenant::new);
    }
}
