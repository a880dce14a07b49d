/*
 * Gathers the string keys, remark texts and prefixes that sync code passes around in maps and
 * rows, plus the integer user-change codes. It also holds nested enums that map each status,
 * operation, direction or link type to a stored code. Every enum builds a private lookup map from
 * its codes in a static block. Every enum also offers a lookup method that turns a stored code
 * back into a constant and throws when the code is unknown.
 */
package com.calvodex.wsmfw.apf.sync.constants;

import java.util.HashMap;
import java.util.Map;

public class SyncConstants 
{
	/**
	 * Most key strings equal their constant names, but some differ. SCHEDULE_ID is "ScheduleId",
	 * PENDING_REVIEW is "pendingReview", and SYNC_SUCCESS and the remark constants hold display
	 * texts, so compare against the values, not the names.
	 */
	public static final String
	SYNC_HISTORY_ID = "SYNC_HISTORY_ID",
	APP_CONFIG_ID = "APP_CONFIG_ID",
	SCHEDULE_ID = "ScheduleId",
	SYNC_CALLBACK_CLASS = "SYNC_CALLBACK_CLASS",
	ENTITY_TYPE_IDS = "ENTITY_TYPE_IDS",
	SYNC_ENTITY_MANAGEMENT_CLASS = "SYNC_ENTITY_MANAGEMENT_CLASS",
	DISCOVERY_BASE_TABLE_NAME = "DISCOVERY_BASE_TABLE_NAME",
	SYNC_ENTITY_BUFFER_TABLE_NAME = "SYNC_ENTITY_BUFFER_TABLE_NAME",
	SYNC_SUCCESS = "Success",
	CALLBACK_FAILED = "Sync CallBack failed",
	DISCOVERY_FAILURE_REMARK = "Discovery Module Failed",
	SYNC_ENTITY_BASE_TABLE_NAME = "SYNC_ENTITY_BASE_TABLE_NAME",
	APP_ENTITY_ID = "APP_ENTITY_ID",
	SYNC_PROCESS_ID = "SYNC_PROCESS_ID",
	ZOHO_DIRECTORY_APP_CONFIG_ID = "ZOHO_DIRECTORY_APP_CONFIG_ID",
	SYNC_FAILURE_REMARK = "An Internal Server Error occurred in Entity Module .",
	MGMT_ACTION_STATUS = "MGMT_ACTION_STATUS",
	MGMT_ACTION_SUCCESS = "MGMT_ACTION_SUCCESS",
	MGMT_ACTION_FAILED = "MGMT_ACTION_FAILED",
	MGMT_ACTION_PARTIALLY_SUCCESS = "MGMT_ACTION_PARTIALLY_SUCCESS",
	ZUID = "ZUID",
	PENDING_REVIEW = 	"pendingReview",
	SYNC_FAILED = "syncFailed",
	IGNORED = "ignored";
	
	/**
	 * Plain int codes for user changes, numbered 1 to 4. They are separate from the enum codes
	 * below, so USER_DELETION (3) and APFSyncOperation.DELETE (6) are not interchangeable.
	 */
	public static final int
	USER_CREATION = 1,
	USER_MODIFICATION = 2,
	USER_DELETION = 3,
	USER_DUPLICATION  =4;

	/**
	 * Each prefix already ends in a hyphen, so joining TASK_INPUT_PREFIX with "x" gives
	 * "task-input-x" with no extra separator.
	 */
	public static final String TASK_INPUT_PREFIX = "task-input-";
	public static final String ORCHESTRATION_CONTAINER_PREFIX = "apf-orch-";
	public static final String USER_META_DATA_PREFIX = "meta-data-";

	/**
	 * REPETITION_NAME holds the same column name that APFSaSSchedulerImpl.isPreviousPeriodic reads
	 * as a literal, and UNDERSCORE is the "_" separator that method splits on.
	 */
	public static final String ACTION = "ACTION",
		LINK = "LINK",
		IGNORE = "IGNORE",
		NONE = "NONE",
		ZOHO_DIRECTORY = "ZOHO_DIRECTORY",
		HOURS = "hours",
		PREVIOUS_INTERVAL_TYPE = "previousIntervalType",
		REPETITION_NAME = "REPETITION_NAME",
		IMPORTSYNC_CAPABILITY_NAME = "IMPORTSYNC",
		OPERATION_COUNT = "operationCount",
		UNIQUE_ID = "UNIQUE_ID",
		BACKLINK_OBJECT_ID = "BACKLINK_OBJECT_ID",
		REMARKS = "Remarks",
		UNIVERSAL_ATTRIBUTES = "universalAttributes",
		LINKED_ATTRIBUTES = "linkedAttributes",
		SCHEDULE_CLASS = "scheduleClass",
		SCHEDULE_NAME = "scheduleName",
		SYNC = "Sync",
		INTERVAL_TYPE = "intervalType",
		ZOID = "ZOID",
		MGMT_TASK_ID= "MGMT_TASK_ID",
		ENTITY_NAME = "ENTITY_NAME",
		EXISTING_LINKED_USERS_QUERY = "EXISTING_LINKED_USERS",
		TOTAL_USER_COUNT = "TOTAL_USER_COUNT",
		REVIEW_USER_COUNT = "REVIEW_USER_COUNT",
		TOTAL_GROUP_COUNT	= "TOTAL_GROUP_COUNT",
		SYNC_RESULTS	= "SYNC_RESULTS",
		UNDERSCORE	= "_",
		CLIENT_VALUE	= "CLIENT_VALUE",
		SERVER_VALUE	= "SERVER_VALUE",
		SUB_QUERY = "SubQuery";

	
	/**
	 * SYNC_HISTORY_ID here repeats the outer constant's value, so both refer to the same string.
	 */
	public static class APP_ENTITY_SYNC_HISTORY_TABLE_COMMON_COLUMN
	{
		public static final String HISTORY_DETAILS_ID = "HISTORY_DETAILS_ID",
	SYNC_HISTORY_ID = "SYNC_HISTORY_ID",
	STATUS = "STATUS";
		
	}
	
	/**
	 * Task status codes are 1 to 3 and are resolved back through LOOKUP, which is filled once when
	 * the enum class initializes.
	 */
	public enum APFSyncMgmtTaskStatus {

		RUNNING(1),
		FAILURE(2),
		SUCCESS(3);
		
		private final int apfSyncMgmtTaskStatusCode;
		
		/**
		 * Enum constructors run before this field is set, so the map is filled in the static block
		 * below instead of in the constructor, where it would still be null.
		 */
		private static final Map<Integer, APFSyncMgmtTaskStatus> LOOKUP = new HashMap<>();
	    		
	    static
	    {
	        // Each constant's code becomes a key, so a second constant with the same code would
	        // replace the first in the map.
	        for(final APFSyncMgmtTaskStatus SyncMgmtTaskStatus : values())
	        {
	            LOOKUP.put(SyncMgmtTaskStatus.getStatusCode(), SyncMgmtTaskStatus);
	        }
	    }
	    
		private APFSyncMgmtTaskStatus(int apfSyncMgmtTaskStatusCode)
		{
			this.apfSyncMgmtTaskStatusCode = apfSyncMgmtTaskStatusCode;
		}
		
		public int getStatusCode()
		{
			return this.apfSyncMgmtTaskStatusCode;
		}
		
		/**
		 * This is an instance method, so it needs some constant to call on, yet it reads only the
		 * shared map. For example, RUNNING.getStatus(3) returns SUCCESS, while an unknown code
		 * such as 0 throws a checked Exception.
		 */
		public APFSyncMgmtTaskStatus getStatus(int syncEntityMgmtStatusCode) throws Exception
	    {
	        APFSyncMgmtTaskStatus currentAPFSyncMgmtTaskStatus = LOOKUP.get(syncEntityMgmtStatusCode);
	        if(currentAPFSyncMgmtTaskStatus == null)
	        {
	            throw new Exception("No Sync Entity mgmt Status Found Status  Found");
	        }
	        return currentAPFSyncMgmtTaskStatus;
	    }
	}
	
	/**
	 * Operation codes are 1 to 4 and are resolved back with the static getOperation.
	 */
	public enum APFSyncMgmtTaskOperation {

		CREATE(1),
		UPDATE(2),
		DELETE(3),
		DISABLE(4);
		
		private final int apfSyncMgmtTaskOperationCode;

		private static final Map<Integer, APFSyncMgmtTaskOperation> LOOKUP = new HashMap<>();

	    static
	    {
	        for(final APFSyncMgmtTaskOperation SyncMgmtTaskOperation : values())
	        {
	            LOOKUP.put(SyncMgmtTaskOperation.getOperationCode(), SyncMgmtTaskOperation);
	        }
	    }
	    
		private APFSyncMgmtTaskOperation(int apfSyncMgmtTaskOperationCode)
		{
			this.apfSyncMgmtTaskOperationCode = apfSyncMgmtTaskOperationCode;
		}
		
		public int getOperationCode()
		{
			return this.apfSyncMgmtTaskOperationCode;
		}
		
		/**
		 * getOperation(4) returns DISABLE, and any code outside 1 to 4 throws a checked Exception
		 * instead of returning null.
		 */
		public static APFSyncMgmtTaskOperation getOperation(int syncEntityMgmtOperationCode) throws Exception
	    {
	        APFSyncMgmtTaskOperation currentAPFSyncMgmtTaskOperation = LOOKUP.get(syncEntityMgmtOperationCode);
	        if(currentAPFSyncMgmtTaskOperation == null)
	        {
	            throw new Exception("No Sync Entity mgmt Operation Found Operation  Found");
	        }
	        return currentAPFSyncMgmtTaskOperation;
	    }
	}
	
	/**
	 * Uses the same codes as APFSyncMgmtTaskStatus but is a separate type, so a value of one
	 * cannot be passed where the other is expected.
	 */
	public enum APFSyncProcessStatus {

		RUNNING(1),
		FAILURE(2),
		SUCCESS(3);
		
		private final int apfSyncProcessStatusCode;
		
		private static final Map<Integer, APFSyncProcessStatus> LOOKUP = new HashMap<>();
	    		
	    static
	    {
	        for(final APFSyncProcessStatus syncProcessStatus : values())
	        {
	            LOOKUP.put(syncProcessStatus.getStatusCode(), syncProcessStatus);
	        }
	    }
	    
		private APFSyncProcessStatus(int apfSyncProcessStatusCode)
		{
			this.apfSyncProcessStatusCode = apfSyncProcessStatusCode;
		}
		
		public int getStatusCode()
		{
			return this.apfSyncProcessStatusCode;
		}
		
		public APFSyncProcessStatus getStatus(int apfSyncProcessStatusCode) throws Exception
	    {
			APFSyncProcessStatus currentAPFSyncProcessStatus = LOOKUP.get(apfSyncProcessStatusCode);
	        if(currentAPFSyncProcessStatus == null)
	        {
	            throw new Exception("No syncProcess Status Found");
	        }
	        return currentAPFSyncProcessStatus;
	    }
	}
	
	/**
	 * USER is 1 and GROUP is 2. The lookup below is named getStatus yet returns a link type, so
	 * USER.getStatus(2) gives GROUP.
	 */
	public enum APFSyncBackLinkType {

		USER(1),
		GROUP(2);
		
		private final int apfSyncBackLinkType;
		
		private static final Map<Integer, APFSyncBackLinkType> LOOKUP = new HashMap<>();
	    		
	    static
	    {
	        for(final APFSyncBackLinkType syncBackLinkType : values())
	        {
	            LOOKUP.put(syncBackLinkType.getBackLinkTypeCode(), syncBackLinkType);
	        }
	    }
	    
		private APFSyncBackLinkType(int apfSyncBackLinkType)
		{
			this.apfSyncBackLinkType = apfSyncBackLinkType;
		}
		
		public int getBackLinkTypeCode()
		{
			return this.apfSyncBackLinkType;
		}
		
		public APFSyncBackLinkType getStatus(int apfSyncBackLinkTypeCode) throws Exception
	    {
			APFSyncBackLinkType currentApfSyncBackLinkType = LOOKUP.get(apfSyncBackLinkTypeCode);
	        if(currentApfSyncBackLinkType == null)
	        {
	            throw new Exception("No syncProcess Status Found");
	        }
	        return currentApfSyncBackLinkType;
	    }
	}
	
	/**
	 * Keyed by string instead of int. The lookup is exact and case-sensitive, so "ACTIVE" returns
	 * ACTIVE, while "active" or null throws.
	 */
	public static enum APFUdEntityStatus{
		ACTIVE("ACTIVE"),
    	INACTIVE("INACTIVE");
		private final String statusName;
		private static final Map<String, APFUdEntityStatus> LOOKUP = new HashMap<>();
	    static
	    {
	        for(final APFUdEntityStatus apfUdEntityStatus : values())
	        {
	            LOOKUP.put(apfUdEntityStatus.getStatusName(), apfUdEntityStatus);
	        }
	    }
		private APFUdEntityStatus(String statusName)
		{
			this.statusName = statusName;
		}
		public String getStatusName()
		{
			return statusName;
		}
		public APFUdEntityStatus getStatus(String statusName) throws Exception
	    {
	        APFUdEntityStatus currentApfSyncDirection = LOOKUP.get(statusName);
	        if(currentApfSyncDirection == null)
	        {
	            throw new Exception("No Universal Directory entity status found");
	        }
	        return currentApfSyncDirection;
	    }
	}
	
	
	/**
	 * History codes run 1 to 13 and then jump to 17, so getStatus(14), (15) or (16) throws like
	 * any other unknown code.
	 */
	public static enum APFHistoryStatus{
		CREATED(1),
		DELETED(2),
		UPDATED(3),
		UNABLE_TO_CREATE(4),
		UNABLE_TO_DELETE(5),
		UNABLE_TO_UPDATE(6),
		PARTIALLY_UPDATED(7),
		PENDING_REVIEW(8),
		PENDING(9),
		DISABLED(10),
		UNABLE_TO_DISABLE(11),
		UNABLE_TO_RESTORE(12),
		RESTORED(13),
		DELETED_IN_APPLICATION(17);
		private final int historyStatusCode;
		private static final Map<Integer, APFHistoryStatus> LOOKUP = new HashMap<>();
	    static
	    {
	        for(final APFHistoryStatus apfHistoryStatus : values())
	        {
	            LOOKUP.put(apfHistoryStatus.getStatusCode(), apfHistoryStatus);
	        }
	    }
		private APFHistoryStatus(int historyStatusCode)
		{
			this.historyStatusCode = historyStatusCode;
		}
		public int getStatusCode()
		{
			return historyStatusCode;
		}
		public static APFHistoryStatus getStatus(int historyStatusCode) throws Exception
	    {
	        APFHistoryStatus currentApfHistoryStatus = LOOKUP.get(historyStatusCode);
	        if(currentApfHistoryStatus == null)
	        {
	            throw new Exception("No HISTORY STATUS FOUND");
	        }
	        return currentApfHistoryStatus;
	    }
	}
	/**
	 * Codes start at 0 here: DISABLE is 0 and DELETE is 1.
	 */
	public static enum APFAutoRemovalOperation{
		DISABLE(0),
		DELETE(1);
		private final int removalOperationCode;
		private static final Map<Integer, APFAutoRemovalOperation> LOOKUP = new HashMap<>();
	    static
	    {
	        for(final APFAutoRemovalOperation autoRemovalOperation : values())
	        {
	            LOOKUP.put(autoRemovalOperation.getOperationCode(), autoRemovalOperation);
	        }
	    }
	    private APFAutoRemovalOperation(int removalOperationCode)
	    {
	        this.removalOperationCode = removalOperationCode;
	    }
	    public int getOperationCode()
	    {
	        return removalOperationCode;
	    }
		/**
		 * An unknown code such as 2 raises an unchecked RuntimeException instead of the checked
		 * Exception the other lookups throw. A catch of Exception still covers it.
		 */
		public static APFAutoRemovalOperation getOperation(int removalOperationCode) throws Exception
	    {
	        APFAutoRemovalOperation removalOperationObj = LOOKUP.get(removalOperationCode);
	        if(removalOperationObj == null)
	        {
	            throw new RuntimeException("Invalid Removal Operation");
	        }
	        return removalOperationObj;
	    }
	}

	/**
	 * QUEUED is 0 and PARTIALLY_SUCCESS is 6, and 4 and 5 are unused, so looking up either of
	 * those throws.
	 */
	public enum APFSyncEntityMgmtStatus{
		QUEUED(0),
		RUNNING(1),
		FAILURE(2),
		SUCCESS(3),
		PARTIALLY_SUCCESS(6);
		
		private final int syncEntityMgmtStatusCode;
		
		private static final Map<Integer, APFSyncEntityMgmtStatus> LOOKUP = new HashMap<>();
	    		
	    static
	    {
	        for(final APFSyncEntityMgmtStatus syncEntityMgmtStatus : values())
	        {
	            LOOKUP.put(syncEntityMgmtStatus.getStatusCode(), syncEntityMgmtStatus);
	        }
	    }
	    
		private APFSyncEntityMgmtStatus(int syncEntityMgmtStatusCode)
		{
			this.syncEntityMgmtStatusCode = syncEntityMgmtStatusCode;
		}
		
		public int getStatusCode()
		{
			return syncEntityMgmtStatusCode;
		}
		
		public APFSyncEntityMgmtStatus getStatus(int syncEntityMgmtStatusCode) throws Exception
	    {
	        APFSyncEntityMgmtStatus currentAPFSyncEntityMgmtStatus = LOOKUP.get(syncEntityMgmtStatusCode);
	        if(currentAPFSyncEntityMgmtStatus == null)
	        {
	            throw new Exception("No Sync Entity mgmt Status Found Status  Found");
	        }
	        return currentAPFSyncEntityMgmtStatus;
	    }
	}
	
	/**
	 * Sync codes run 0 to 7 with no gaps.
	 */
	public enum APFSyncStatus {

		QUEUED(0),
		STARTED(1),
		DISCOVERY_INITIATED(2),
		DISCOVERY_COMPLETED(3),
		SYNC_INITIATED(4),
		SUCCESS(5),
		FAILED(6),
		STOPPED(7);
		
		private final int syncStatusCode;
		
		private static final Map<Integer, APFSyncStatus> LOOKUP = new HashMap<>();
		
		static
		{
			for(final APFSyncStatus syncStatus : values())
			{
				LOOKUP.put(syncStatus.getStatusCode(), syncStatus);
			}
		}
		private APFSyncStatus(int syncStatusCode)
		{
			this.syncStatusCode = syncStatusCode;
		}
		
		/**
		 * Returns true only for the three end states SUCCESS, FAILED and STOPPED. Every earlier
		 * stage, from QUEUED through SYNC_INITIATED, returns false.
		 */
		public boolean isCompleted()
		{
			return this.equals(SUCCESS) || this.equals(FAILED) || this.equals(STOPPED);
		}
		
		public int getStatusCode()
		{
			return syncStatusCode;
		}
		
		/**
		 * Static, unlike the status lookups on the task and process enums, so it can be called as
		 * APFSyncStatus.getStatus(6), which returns FAILED.
		 */
		public static APFSyncStatus getStatus(int statusCode) throws Exception
		{
			APFSyncStatus currentApfSyncStatus = LOOKUP.get(statusCode);
			if(currentApfSyncStatus == null)
			{
				throw new Exception("No Sync Status  Found");
			}
			return currentApfSyncStatus;
		}
	}
	/**
	 * Direction codes are 0 and 1. getDirection is an instance method reading the shared map, so
	 * either constant can resolve either code.
	 */
	public static enum APFSyncDirection{
    	EXTERNAL_APP_TO_UD(0),
    	UD_TO_EXTERNAL_APP(1);
    	private final int syncDirectionCode;
    	private static final Map<Integer, APFSyncDirection> LOOKUP = new HashMap<>();
    	static
    	{
    		for(final APFSyncDirection apfSyncDirection : values())
    		{
    			LOOKUP.put(apfSyncDirection.getDirectionCode(), apfSyncDirection);
    		}
    	}
    	private APFSyncDirection(int syncDirectionCode)
    	{
    		this.syncDirectionCode = syncDirectionCode;
    	}
    	public int getDirectionCode()
    	{
    		return this.syncDirectionCode;
    	}
    	public APFSyncDirection getDirection(int syncDirectionCode) throws Exception
    	{
    		APFSyncDirection currentApfSyncDirection = LOOKUP.get(syncDirectionCode);
    		if(currentApfSyncDirection == null)
    		{
    			throw new Exception("No Direction found");
    		}
    		return currentApfSyncDirection;
    	}
    }
	/**
	 * Operation codes run 1 to 10, and each creation, mapping, update and removal variant has its
	 * own code.
	 */
	public static enum APFSyncOperation{
    	CREATE(1),
    	CREATE_MAPPING(2),
    	CREATE_MAPPING_AND_UPDATE_PRIMARY(3),
    	UPDATE(4),
    	UPDATE_ON_APPROVAL(5),
    	DELETE(6),
    	DISABLE(7),
    	DELETE_MAPPING(8),
    	RESTORATION(9),
    	CREATE_MAPPING_FROM_REVIEW(10);
    	
    	private final int syncOperationCode;
    	
    	private static final Map<Integer, APFSyncOperation> LOOKUP = new HashMap<>();
    	
        static
        {
            for(final APFSyncOperation apfSyncOperation : values())
            {
                LOOKUP.put(apfSyncOperation.getOperationCode(), apfSyncOperation);
            }
        }
        
        private APFSyncOperation(int syncOperationCode)
        {
            this.syncOperationCode = syncOperationCode;
        }
        
        public int getOperationCode()
        {
            return this.syncOperationCode;
        }
        
        /**
         * getOperation(10) returns CREATE_MAPPING_FROM_REVIEW, and 0 or 11 throws.
         */
        public static APFSyncOperation getOperation(int syncOperationCode) throws Exception
        {
        	APFSyncOperation currentApfSyncOperation = LOOKUP.get(syncOperationCode);
            if(currentApfSyncOperation == null)
            {
                throw new Exception("No Operation found");
            }
            return currentApfSyncOperation;
        }
    }
	
	/**
	 * Review result codes run 0 to 5 with SUCCESS at 0, unlike APFSyncMgmtTaskStatus, where
	 * SUCCESS is 3.
	 */
	public static enum APFSyncReviewResultsStatus{
    	SUCCESS(0),
    	FAILED(1),
    	PARTIALLY_UPDATED(2),
    	PENDING_REVIEW(3),
    	IGNORED(4),
		IN_PROGRESS(5);
    	
    	private final int syncReviewResultsStatusCode;
    	
    	private static final Map<Integer, APFSyncReviewResultsStatus> LOOKUP = new HashMap<>();
        static
        {
            for(final APFSyncReviewResultsStatus apfSyncReviewResultsStatus : values())
            {
                LOOKUP.put(apfSyncReviewResultsStatus.getStatusCode(), apfSyncReviewResultsStatus);
            }
        }
    	
    	private APFSyncReviewResultsStatus(int syncReviewResultsStatusCode)
        {
    		this.syncReviewResultsStatusCode = syncReviewResultsStatusCode;
        }
        
        public int getStatusCode()
        {
        	return this.syncReviewResultsStatusCode;
        }
        
        /**
         * Unknown codes throw with the same message text as APFSyncOperation's lookup, so the
         * message alone does not tell which enum rejected the code.
         */
        public static APFSyncReviewResultsStatus getStatus(int syncReviewResultsStatusCode) throws Exception
        {
        	APFSyncReviewResultsStatus currentApfSyncReviewResultsStatus = LOOKUP.get(syncReviewResultsStatusCode);
            if(currentApfSyncReviewResultsStatus == null)
            {
                throw new Exception("No Operation found");
            }
            return currentApfSyncReviewResultsStatus;
        }
    }
}
