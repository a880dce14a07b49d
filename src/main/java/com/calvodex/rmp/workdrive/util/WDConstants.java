package com.calvodex.rmp.workdrive.util;

/**
 * Constants of the WorkDrive backup: kinds of change in the changes feed, folder kinds, operation
 * kinds and statuses, and the user statuses that count as not in use.
 */
public class WDConstants
{
	/** User statuses (RMPWDUsers.STATUS) of users that are not counted as active. */
	public static final Integer[] INACTIVE_USER_STATUSES = { 2, 3 };

	/** Kinds of folder a resource of the feed can be. */
	public enum FolderTypes
	{
		folder, workspace
	}

	/** Kinds of operation kept in RMPWDRestoreOperations.OPERATION_ID (by ordinal). */
	public enum WDOperationType
	{
		/**
		 * Rows store the ordinal, so the order must not change; a new kind goes at the end.
		 */
		RESTORE, DOWNLOAD
	}

	/** Kinds of change the changes feed reports, by id, with the category text the feed uses. */
	public enum Action
	{
		/**
		 * The ids are those the changes feed sends; getAction returns null for any other id.
		 */
		CREATE(2, "create"), MOVE(5, "move"), RENAME(6, "rename"), UPDATE(7, "update"), DELETE(10, "delete");

		private final int id;
		private final String action;

		Action(int id, String action)
		{
			this.id = id;
			this.action = action;
		}

		/** The feed's text for an action id, or null for an id that is not one of these. */
		public static String getAction(int id)
		{
			for (Action value : values())
			{
				if (value.id == id)
				{
					return value.action;
				}
			}
			return null;
		}
	}

	/** Statuses of backup and restore operations. */
	public static class OperationStatus
	{
		/** i18n key of an operation status; -1, -2 and -4 are the ones still in progress. */
		public static String getStatusString(int status)
		{
			switch (status)
			{
				case -1:
				case -2:
				// -4 is the stopping status set by WDOperationsHistoryServer.stopRestore; the
				// restore is still shown as running until it ends.
				case -4:
					return "rmp.o365.backup.running";
				case 0:
					return "rmp.o365.backup.failed";
				case 1:
					return "rmp.o365.backup.success";
				case 2:
					return "rmp.o365.backup.warning";
				case 3:
					return "rmp.o365.backup.interrupted";
				default:
					return "rmp.o365.backup.others";
			}
		}
	}
}
