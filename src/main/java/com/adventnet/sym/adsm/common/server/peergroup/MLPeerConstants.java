/*
 * Shared constants for peer-group analysis: a system parameter key, check intervals in
 * milliseconds, clustering and similarity thresholds, and the candidate feature names used as
 * input for feature selection.
 */
package com.adventnet.sym.adsm.common.server.peergroup;

import java.util.Arrays;
import java.util.List;

public class MLPeerConstants {
	public static final String ML_SYSTEM_PARAM	= "ML_PEER_TASK_ENABLED";	
	public static final String USER_GRP_MEMBERSHIP_SUGGESTION	= "USER_GRP_MEMBERSHIP_SUGGESTION";	

	/**
	 * 345600000 ms is 4 × 86,400,000 ms, the length of four days.
	 */
	public static final Long SYNC_CHECK_INTERVAL = 345600000L;	//check initial sync for 4 days
	public static final Long FEATURE_UPDATE_INTERVAL = 2592000000L;	//30days
	public static final Integer TOP_N_CLUSTERS = 5;
	public static final Integer STRICT_THRESHOLD_SEVERITY_FACTOR = 1;
	public static final Integer LENIENT_THRESHOLD_FACTOR = 4;
	public static final Double  APPROVE_SIMILAR_THRESHOLD = 60.0;
	public static final Double  REVOKE_SIMILAR_THRESHOLD = 50.0;

	public static final List<String>  ALL_FEATURE_LIST = Arrays.asList("MANAGER_DN","CITY","COUNTRY","COMPANY","OFFICE","DEPARTMENT","TITLE","OU_DN_NAME");

	/**
	 * Holds eight ids, the same count as ALL_FEATURE_LIST.
	 */
	public static final List<Long> USER_CREATION_FIELD_IDS_FOR_FEATURE = Arrays.asList(2031L,2034L,2037L,2030L,2010L,2029L,2028L,2014L);

}
