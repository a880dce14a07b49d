/*
 * Status codes for a patch's backup, restore and install steps: 0 for new, then distinct powers of
 * two, one bit each.
 */
package com.calvodex.ads.fw.roboupdate;

public class RoboUpdateConstants {
	
	public static final long STATUS_NEW=0;
	public static final long STATUS_BACKUP_COMPLETED=2;
	public static final long STATUS_BACKUP_FAILED=4;
	public static final long STATUS_RESTORE_SUCCESS=8;
	public static final long STATUS_RESTORE_FAILED=16;
	public static final long STATUS_INSTALL_SUCCESS=32;
	public static final long STATUS_INSTALL_FAILED=64;


}
