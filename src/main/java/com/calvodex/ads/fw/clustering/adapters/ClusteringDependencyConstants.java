/*
 * Table and column names for the per-node patch update audit table, used when recording patch
 * audits.
 */
package com.calvodex.ads.fw.clustering.adapters;

public class ClusteringDependencyConstants {

    public static final class ADSCLUSTERNODEVSPATCHUPDATEAUDIT {
        public static final String TABLE = "ADSClusterNodeVSPatchUpdateAudit";
        public static final String NODE_ID = "NODE_ID";
        public static final String AUDIT_ID = "AUDIT_ID";
    }
}
