package com.calvodex.rmp.errors;

import com.calvodex.rmp.constants.StatusId;

/**
 * Why an object could not be recovered. The codes use the free slots of StatusId (0x1800 to
 * 0x1B00), so one list can hold codes of both kinds.
 */
public enum RMPErrorId {
	/**
	 * Codes must stay in the slots that StatusId leaves free, or a code could be read as a
	 * StatusId.
	 */
	OBJECT_ALREADY_EXIST(0x1800, "An object with the same name already exists in the container."),
	CANNOT_RECYCLE_SITE(0x1900, "Sites cannot be recovered from the recycle bin."),
	DELETED_OBJECT_CONTAINER__EMPTY(0x1A00, "The object is no longer in the Deleted Objects container."),
	UNKNOWN_ERROR(0x1B00, "The object could not be recovered.");

	public final long value;
	public final String message;

	private RMPErrorId(long value, String message) {
		this.value = value;
		this.message = message;
	}

	/** The error with the code; null when the code is none of these. */
	public static RMPErrorId fromValue(long value) {
		// Linear scan, so codes must stay unique; on a duplicate the first one declared wins.
		for (RMPErrorId errorId : values()) {
			if (errorId.value == value) {
				return errorId;
			}
		}
		return null;
	}

	/**
	 * Code for a directory error: by its ADSI code (HRESULT, hex text) first, then by its message
	 * (see StatusId.getStatusIdFromErrorMessage); UNKNOWN_ERROR when neither is known.
	 */
	public static long getStatusIdFromErrorMessage(String errorMsg, String errorCode) {
		// A known ADSI code wins over the message. A null or unknown code falls through to the
		// message.
		if (errorCode != null) {
			// Trimmed and upper-cased, so " 8007052e" matches "8007052E".
			String code = errorCode.trim().toUpperCase();
			if (code.equals("80071392") || code.equals("80072071")) {
				return OBJECT_ALREADY_EXIST.value;
			}
			if (code.equals("80070005") || code.equals("80072098")) {
				return StatusId.AccessDenied.value;
			}
			if (code.equals("8007052E")) {
				return StatusId.InvalidCredentials.value;
			}
			if (code.equals("8007203A")) {
				return StatusId.ServerNotOperational.value;
			}
		}
		long statusId = StatusId.getStatusIdFromErrorMessage(errorMsg);
		// A result of 0 is treated as no message matched.
		return statusId != 0 ? statusId : UNKNOWN_ERROR.value;
	}

	/**
	 * Code for the Windows error code returned by the native restore of a deleted object.
	 */
	public static long getErrorMsgFromNativeErrorCode(long errorCode) {
		if (errorCode == 5010L || errorCode == 8305L) { // ERROR_OBJECT_ALREADY_EXISTS, ERROR_DS_OBJ_STRING_NAME_EXISTS
			return OBJECT_ALREADY_EXIST.value;
		}
		if (errorCode == 5L || errorCode == 8344L) { // ERROR_ACCESS_DENIED, ERROR_DS_INSUFF_ACCESS_RIGHTS
			return StatusId.AccessDenied.value;
		}
		if (errorCode == 8240L) { // ERROR_DS_NO_SUCH_OBJECT
			return DELETED_OBJECT_CONTAINER__EMPTY.value;
		}
		// Any code not listed, 0 included, gives UNKNOWN_ERROR.
		return UNKNOWN_ERROR.value;
	}
}
