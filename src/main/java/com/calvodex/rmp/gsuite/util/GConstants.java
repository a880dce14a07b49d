package com.calvodex.rmp.gsuite.util;

/**
 * Constants of the Google Workspace backup.
 */
public class GConstants
{
	/** Statuses of backup and restore operations. */
	public static class OperationStatus
	{
		/** i18n key of an operation status; -1 and -2 are the ones still in progress. */
		public static String getStatusString(int status)
		{
			// -1 and -2 are both in-progress statuses. Any value not listed maps to "others".
			switch (status)
			{
				case -1:
				case -2:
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
