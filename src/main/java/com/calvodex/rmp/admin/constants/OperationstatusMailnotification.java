package com.calvodex.rmp.admin.constants;

/**
 * Outcome of an operation a notification mail is sent for; each has its own mail template.
 */
public enum OperationstatusMailnotification {
	/**
	 * Adding an outcome also needs a mail template of its own.
	 */
	Failure,
	Success,
	Interrupted
}
