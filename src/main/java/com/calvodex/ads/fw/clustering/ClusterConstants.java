/*
 * Shared keys for cluster params and JSON fields, node status values, a wrapper.conf path and one
 * int status. Most constants are string keys whose value equals their own name.
 */
package com.calvodex.ads.fw.clustering;

import java.io.File;

public class ClusterConstants {

	public static final String BALANCER_STICKY_COOKIE_NAME = "BALANCER_STICKY_COOKIE_NAME"; // No I18N_
	/**
	 * getPromotePrimaryDetails compares the primary's STATUS with the literal "INACTIVE", which is
	 * the same value as INACTIVE here.
	 */
	public static final String ACTIVE = "ACTIVE"; // No I18N_
	public static final String INACTIVE = "INACTIVE"; // No I18N_
	public static final String INCOMPATIBLE_VERSION = "INCOMPATIBLE_VERSION"; // No I18N_
	public static final String RESTARTING = "RESTARTING"; // No I18N_

	public static final String CLUSTER_PORT = "CLUSTER_PORT"; // No I18N_
	public static final String CLUSTER_AUTH_VALUE = "CLUSTER_AUTH_VALUE"; // No I18N_
	public static final String RESOURCE_BUNDLE = "RESOURCE_BUNDLE"; // No I18N_
	/**
	 * Unlike the upper-case status values above, these are mixed case, so comparisons with them
	 * must match that case exactly.
	 */
	public static final String DOWN = "Down"; // No I18N_
	public static final String RUNNING = "Running"; // No I18N_

	public static final String IS_EXTERNAL_DB = "IS_EXTERNAL_DB"; // No I18N_
	public static final String IS_CLUSTER_ENABLED = "IS_CLUSTER_ENABLED"; // No I18N_
	public static final String PGSQL_SERVICE_NAME = "PGSQL_SERVICE_NAME";
	public static final String PG_CONF_FILE_NAME = "PG_CONF_FILE_NAME";

	/**
	 * Evaluated once when the class is initialised. If server.home is unset at that moment, the
	 * path begins with the text "null".
	 */
	public static final String WRAPPER_CONF_PATH = System.getProperty("server.home") + File.separator + "conf" + File.separator + "wrapper.conf";

	public static final String IS_CLUSTER_PRIMARY = "IS_CLUSTER_PRIMARY"; // No I18N_
	public static final String BALANCER_PORT = "BALANCER_PORT";
	public static final String BALANCER_HEADER_VALUE = "BALANCER_HEADER_VALUE";
	public static final String RESTRICT_STANDBY_ACCESS = "RESTRICT_STANDBY_ACCESS";
	public static final String FAILOVER = "FAILOVER";
	public static final String LOAD_BALANCING = "LOAD_BALANCING";
	public static final String SAME_SUBNET = "SAME_SUBNET";
	public static final String DIFFERENT_SUBNET = "DIFFERENT_SUBNET";
	public static final String REVERSE_PROXY = "REVERSE_PROXY";
	public static final String EXTERNAL_CONFIGURATION = "EXTERNAL_CONFIGURATION";

	public static final String BUNDLED_DB_PORT = "BUNDLED_DB_PORT";
	/**
	 * The only int constant; every other constant here is a String.
	 */
	public static final int SERVER_STARTED_STATUS = 2;
}
