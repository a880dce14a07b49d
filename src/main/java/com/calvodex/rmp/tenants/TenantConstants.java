package com.calvodex.rmp.tenants;

public class TenantConstants {

    /**
     * Azure cloud of a tenant, in the order of the AZURE_ENVIRONMENT ids of the account
     * configuration (0 global, 1 China, 2 Germany, 3 US Government).
     */
    public enum AzureRegion {
        WORLDWIDE("AzureCloud"),
        CHINA("AzureChinaCloud"),
        GERMANY("AzureGermanyCloud"),
        US_GOVERNMENT("AzureUSGovernment");

        private final String environmentName;

        AzureRegion(String environmentName) {
            this.environmentName = environmentName;
        }

        /** Name of the cloud as com.calvodex.o365.server.msrestapi.Environment knows it. */
        public String getEnvironmentName() {
            return environmentName;
        }

        /** The region of an AZURE_ENVIRONMENT id; an unknown id is the global cloud. */
        public static AzureRegion fromEnvironmentId(int envId) {
            // Id 0 and any id outside 1 to 3, negative ones included, give WORLDWIDE. Ids are the
            // constants' declaration order, so reordering them changes the mapping.
            return envId > 0 && envId < values().length ? values()[envId] : WORLDWIDE;
        }
    }
}
