package com.calvodex.rmp.tenants;

import com.calvodex.o365.server.msrestapi.Environment;

/**
 * Microsoft Graph URLs in the cloud of a tenant.
 */
public class O365UriBuilder {

    /** The directory object with the GUID in the tenant's deleted items (Graph v1.0 directory/deletedItems). */
    public static String buildGraphDeletedContainerURL(TenantConstants.AzureRegion azureRegion, String objectGuid) {
        // The cloud's Graph base is joined straight to "v1.0", so it must end with a slash.
        // objectGuid is appended as given.
        return Environment.getEnvironmentName(azureRegion.getEnvironmentName()).msGraph() + "v1.0/directory/deletedItems/" + objectGuid;
    }
}
