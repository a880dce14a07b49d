package com.calvodex.rmp.constants;

/**
 * Flags of the backup and recovery: the SYNC_STATUS bits of an object's current-info row
 * (maskValue), and the one-time domain operations with their completion state (value), as
 * RMPCommonUtil records them per domain.
 */
public enum RMPCommonFlags {
	/**
	 * value means different things per constant: a SYNC_STATUS bit index, an operation type, or a
	 * status. IsDisabled and InitialOUSync share 1.
	 */
	IsDeleted(0),
	IsDisabled(1),
	InitialOUSync(1),
	InitialObjectCount(2),
	OperationCompleted(1);

	public final int value;
	/** The SYNC_STATUS bit of the flag: 2 to the power of value. */
	public final Long maskValue;

	RMPCommonFlags(int value) {
		this.value = value;
		// For example, IsDisabled (1) has mask 2.
		this.maskValue = 1L << value;
	}
}
