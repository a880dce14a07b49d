/*
 * Defines numeric progress and error codes for backup, restore and rollback runs, and maps known
 * error-message text to one of those codes.
 */
package com.calvodex.rmp.constants;

public enum StatusId {
	InitiatingBackup(0x100),
	ConnectingDC(0x200),
	SearchingObjectChanges(0x300),
	NoObjectsFound(0x400),
	PreparingData(0x500),	
	ReadyToRollback(0x700),
		
	DomainStatus(0x800),	
	BackedUpObjects(0x900),	
	RecoveredObjects(0xA00),
	InitiatingRollback(0xB00),
	InitiatingRestore(0xC00),

	AccessDeniedCredentials(0xD00), 
	InvalidCredentials(0xE00),
	AuthenticationProblem(0xF00),
	ServerNotOperational(0x1000),
	ApplicationRestared(0x1100),
	BackingUpLinkedAttributes(0x1200),
	VerifyingBackLinkAttributes(0x1300),
	AccessDenied(0x1400),
	RollBackBackupDeleted(0x1500),
	InitiateBackupRetention(0x1600),
	RetentionComplete(0x1700),
	

	BackingUpGPOLinkedAttributes(0x1C00),
	DomainFuncLevelNotSupported(0x1D00),
	NoFreeSpace(0x1E00),
	RepoNotConnected(0x1F00),
	ESDataDumpFailed(0x2000),
	DBDumpFailed(0x2100),
	DumpFailed(0x2200);

	/**
	 * Every value is a multiple of 0x100, so the low byte is always zero; for example,
	 * ReadyToRollback is 0x700 (1792). Some steps, such as 0x600, are skipped.
	 */
	public long value;



	private StatusId(long value) {
		this.value = value;
	}
	/**
	 * Returns status Id for the given error message, or 0 if none matches.
	 * invalid_user_pwd
	 * user/system.no_adminprivilege
	 * no_read_permission
	 * given_servers_not_opertional
	 */
	public static long getStatusIdFromErrorMessage(String errorMsg) {
		// Checks run in order and the first match wins, so a message that contains both
		// invalid_user_pwd and no_read_permission gives InvalidCredentials. A null message throws
		// inside the try and falls through to 0, just like an unmatched one.
		try {
			if(errorMsg.contains("invalid_user_pwd")) {
				return StatusId.InvalidCredentials.value;
			}
			if(errorMsg.contains("user/system.no_adminprivilege")) {
				return StatusId.AccessDeniedCredentials.value;
			}
			if(errorMsg.contains("no_read_permission")) {
				return StatusId.AccessDeniedCredentials.value;
			}
			if(errorMsg.contains("given_servers_not_opertional")) {
				return StatusId.ServerNotOperational.value;
			}
		}
		catch(Exception ex) {
			//We tend to eat up this exception
		}
		return 0;
	}

}
