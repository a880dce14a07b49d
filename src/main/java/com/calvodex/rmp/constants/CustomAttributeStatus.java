package com.calvodex.rmp.constants;

/**
 * statusId is separate from the ordinal; look statuses up by statusId.
 */
public enum CustomAttributeStatus {
	Success(0),
	AttributeNotFound(1),
	AttributeNotSupported(2),
	AttributeAlreadyAdded(3),
	UnknownError(4);

	public final int statusId;

	CustomAttributeStatus(int statusId) {
		this.statusId = statusId;
	}

	/** The status name for a status id; ids that match no status give UnknownError's name. */
	public static String getStatus(int statusId) {
		for (CustomAttributeStatus status : values()) {
			if (status.statusId == statusId) {
				return status.name();
			}
		}
		return UnknownError.name();
	}
}
