package com.calvodex.rmp.constants;

/**
 * Change of an AD object version; CHANGE_TYPE of a version holds the mask value, so several
 * changes can be tested in one mask.
 */
public enum ChangeType {
	Deleted(4L);

	public final Long maskValue;

	ChangeType(long maskValue) {
		this.maskValue = maskValue;
	}

	/** Whether a CHANGE_TYPE mask holds the Deleted change. */
	public static boolean isDeleted(int changeType) {
		// Only the Deleted bit (4) is tested and other bits are ignored, so masks 5 and 6 both
		// count as deleted.
		return (changeType & Deleted.maskValue) != 0;
	}
}
