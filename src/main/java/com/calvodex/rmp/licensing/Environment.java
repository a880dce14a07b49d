package com.calvodex.rmp.licensing;

/**
 * The licensed components of the backup and recovery product, each counted separately.
 */
public enum Environment
{
	admp_rmp, gsuite_user, sharepoint, onedrive, workdrive
}
