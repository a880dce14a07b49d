/*
 * Shared constants for sync progress tracking: the STATUS values held in per-domain status
 * hashtables, the keys of those hashtables, and two thread priority values.
 */
package com.calvodex.ads.fw.adsync.syncstatusupdater;

/**
 * Status values, status hash keys and thread priorities used while tracking the progress of a sync.
 */
public class ADSyncStatusContants {

	/**
	 * The completion checks treat 0 and 1 as unfinished, and 2 and 3 as done.
	 */
	public static final int YET_TO_START=0;
	public static final int REPORT_STARTED=1;
	public static final int REPORT_FAILED=2;
	public static final int REPORT_FINISHED=3;	
	
	public static final String OBJECT_ID="OBJECT_ID";
	public static final String OBJECT_TYPE="OBJECT_TYPE";
	public static final String DOMAIN_NAME="DOMAIN_NAME";
	public static final String REPORT_TYPE="REPORT_TYPE";
	public static final String COUNT="COUNT";
	public static final String STATUS="STATUS";
	public static final String DC_NAME="DC_NAME";
	public static final String IS_MULTI_DC_SYNC="IS_MULTI_DC_SYNC";
	
	public static final Integer LOWEST_PROIRITY=10;
	public static final Integer HIGHEST_PROIRITY=0;
	
}
