package com.calvodex.rmp.ad.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.BackupType;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * Helpers of the Active Directory backup: values of the objects read from the directory (each
 * attribute a list of text values) and the full backups of a domain (RMPFullBackupInfo).
 */
public class BackupUtil {

	private static final String FULL_BACKUP_TABLE = "RMPFullBackupInfo";

	/** First value of the attribute; null when the object has none. */
	public static String getString(Properties properties, String attribute) {
		Object values = properties.get(attribute);
		if (values instanceof List) {
			List<?> list = (List<?>) values;
			// An empty list or a null first value gives null.
			return (list.isEmpty() || list.get(0) == null) ? null : list.get(0).toString();
		}
		// A value that is not a list is returned as its text.
		return values == null ? null : values.toString();
	}

	/** The attribute (a GUID, with or without braces) as a UUID; null when the object has none. */
	public static UUID getGuid(Properties properties, String attribute) {
		String guid = getString(properties, attribute);
		// Text that is not a GUID once braces are removed throws IllegalArgumentException.
		return guid == null ? null : UUID.fromString(guid.replace("{", "").replace("}", ""));
	}

	public static Integer getInteger(Properties properties, String attribute) {
		String value = getString(properties, attribute);
		// Text that is not a whole number throws NumberFormatException.
		return value == null ? null : Integer.valueOf(value.trim());
	}

	/** The attribute (TRUE / FALSE) as a Boolean; null when the object has none. */
	public static Boolean getBoolean(Properties properties, String attribute) {
		String value = getString(properties, attribute);
		// Any text other than TRUE in any case gives false.
		return value == null ? null : Boolean.valueOf(value.trim());
	}

	/** Operation id of the first (initial) full backup of the domain; -1 when it has none. */
	public static long getInitBackupId(long domainId) {
		long initBackupId = -1L;
		try {
			Criteria criteria = new Criteria(Column.getColumn(FULL_BACKUP_TABLE, "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(FULL_BACKUP_TABLE, "BACKUP_TYPE"), BackupType.InitBackup.ordinal(), QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(FULL_BACKUP_TABLE, criteria);
			for (Iterator<?> rows = dataObject.getRows(FULL_BACKUP_TABLE); rows.hasNext();) {
				long operationId = ((Number) ((Row) rows.next()).get("OPERATION_ID")).longValue();
				// With several initial backups the highest OPERATION_ID is returned. Failures are
				// logged and give -1.
				initBackupId = Math.max(initBackupId, operationId);
			}
		} catch (Exception e) {
			LogWriter.backup.severe("Exception in BackupUtil.getInitBackupId : " + LogWriter.getStackTrace(e));
		}
		return initBackupId;
	}

	/** Id of the full backup the backup of the domain belongs to; -1 when the backup is unknown. */
	public static long getFullBackupId(long domainId, long backupId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(FULL_BACKUP_TABLE, "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(FULL_BACKUP_TABLE, "OPERATION_ID"), backupId, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(FULL_BACKUP_TABLE, criteria);
			if (!dataObject.isEmpty()) {
				// A backup is found only when both the domain and the operation id match.
				return ((Number) dataObject.getFirstRow(FULL_BACKUP_TABLE).get("FULLBACKUP_ID")).longValue();
			}
		} catch (Exception e) {
			LogWriter.backup.severe("Exception in BackupUtil.getFullBackupId : " + LogWriter.getStackTrace(e));
		}
		return -1L;
	}
}
