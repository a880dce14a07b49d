/*
 * Lists the states an operation can be in and turns a stored integer id back into one of them.
 */
package com.calvodex.rmp.constants;

public enum OperationStatus {
    Queued,
    Initiated,
    Processing,
    Completed,
    UnStarted,
    Failed,
    Interrupted,
    PartiallyCompleted,
    waitingForReview,
    Rejected;
	
	/**
	 * Ids 0 to 9 follow the declaration order, so each id returns the constant whose ordinal it
	 * equals; for example, 8 gives waitingForReview. Any other id returns null, so callers must
	 * check the result.
	 */
	public static OperationStatus getOperationStatusFromId(int opStatusId){
		switch (opStatusId){
			case 0:
				return Queued;
			case 1:
				return Initiated;
			case 2:
				return Processing;
			case 3:
				return Completed;
			case 4:
				return UnStarted;
			case 5:
				return Failed;
			case 6:
				return Interrupted;
			case 7:
				return PartiallyCompleted;
			case 8:
				return waitingForReview;
			case 9:
				return Rejected;
			default :
				return null;
		}
	}
}
