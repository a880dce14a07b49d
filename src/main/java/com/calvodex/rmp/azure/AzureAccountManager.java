package com.calvodex.rmp.azure;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Azure tenants in use, one AzureTenant object per tenant id for the life of the server.
 */
public class AzureAccountManager {

    private static final AzureAccountManager COLLECTION_MANAGER = new AzureAccountManager();

    private final Map<Long, AzureTenant> tenantIdVsAzureTenant = new ConcurrentHashMap<>();

    private AzureAccountManager() {
    }

    public static AzureAccountManager getCollectionManager() {
        return COLLECTION_MANAGER;
    }

    public AzureTenant getAzureTenant(long tenantId) {
        // computeIfAbsent gives exactly one AzureTenant per id, even when threads ask at once.
        // Entries are never removed.
        return tenantIdVsAzureTenant.computeIfAbsent(tenantId, AzureTenant::new);
    }
}
