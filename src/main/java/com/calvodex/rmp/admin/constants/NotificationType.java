package com.calvodex.rmp.admin.constants;

/**
 * The operations a notification mail can be set up for, one per module and operation. The
 * ordinal is stored with each notification setting (see the *_OPERATIONS arrays of
 * RmpConstants), so new values go at the end only.
 */
public enum NotificationType {
	ADBackup,
	ADRestore,
	ADRecycle,
	ADRollback,
	BMRBackup,
	BMRRestore,
	BMRNewISOCreation,
	VMWareBackup,
	VMWareRestore,
	HyperVBackup,
	HyperVRestore,
	ExchangeBackup,
	ExchangeRestore,
	SharePointBackup,
	SharePointRestore,
	AzureADBackup,
	AzureADRestore,
	AzureADRollback,
	WorkDriveBackup,
	/**
	 * WorkDriveRestore has ordinal 19. A new operation goes after it so that the ordinals already
	 * stored keep their meaning.
	 */
	WorkDriveRestore
}
