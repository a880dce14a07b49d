/*
 * Operation names matched by the cluster message listener; the string values are what nodes
 * compare.
 */
package com.calvodex.o365.server.clustering;

public class M365ClusterConstants {
    public static final String APPLY_LICENSE = "APPLY_LICENSE", UPDATE_LOG_LEVEL = "UPDATE_LOG_LEVEL", ADD_INDEX_META_DATA = "ADD_INDEX_METADATA", DELETE_INDEX_META_DATA = "DELETE_INDEX_METADATA";
}
