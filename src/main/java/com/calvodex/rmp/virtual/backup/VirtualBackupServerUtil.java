package com.calvodex.rmp.virtual.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * The backups of the virtual machines (RMPVirtualBackupOperations: one row per backup of a VM,
 * with its BACKUP_TYPE FULL or INCREMENTAL, whether a schedule started it, and its STATUS, 1 when
 * it succeeded).
 */
public class VirtualBackupServerUtil {

	private static final String OPERATIONS_TABLE = "RMPVirtualBackupOperations";
	private static final String MACHINES_TABLE = "RMPVirtualMachines";
	private static final int SUCCESS = 1;

	/**
	 * Usage figures of the backups of the virtual environment for the usage tracker:
	 * backupoperation (backups run), periodic_fb (scheduled full backups), no_of_star_fb (full
	 * backups of starred VMs), safeVMs and unsafeVMs (VMs with and without a successful backup)
	 * and backup_success_percentage.
	 */
	public static JSONObject updataMEtrackerData(int virtualEnvironment) throws Exception {
		JSONObject data = new JSONObject();
		DataObject operations = CommonUtil.getPersistence().get(OPERATIONS_TABLE, new Criteria(Column.getColumn(OPERATIONS_TABLE, "VIRTUAL_ENVIRONMENT"), virtualEnvironment, QueryConstants.EQUAL));
		DataObject machines = CommonUtil.getPersistence().get(MACHINES_TABLE, new Criteria(Column.getColumn(MACHINES_TABLE, "VIRTUAL_ENVIRONMENT"), virtualEnvironment, QueryConstants.EQUAL));
		Set<Object> starredVms = new HashSet<>();
		Set<Object> allVms = new HashSet<>();
		// VMs come from the machines table so that VMs never backed up are counted as unsafe.
		for (Iterator<?> rows = machines.getRows(MACHINES_TABLE); rows.hasNext();) {
			Row row = (Row) rows.next();
			allVms.add(row.get("VM_ID"));
			if (Boolean.TRUE.equals(row.get("IS_STARRED"))) {
				starredVms.add(row.get("VM_ID"));
			}
		}
		int total = 0, succeeded = 0, periodicFullBackups = 0, starredFullBackups = 0;
		Set<Object> safeVms = new HashSet<>();
		for (Iterator<?> rows = operations.getRows(OPERATIONS_TABLE); rows.hasNext();) {
			Row row = (Row) rows.next();
			total++;
			boolean isFull = "FULL".equals(row.get("BACKUP_TYPE"));
			// This counts runs, not VMs.
			if (isFull && Boolean.TRUE.equals(row.get("IS_SCHEDULED"))) {
				periodicFullBackups++;
			}
			// Full backups are counted per backup: a starred VM backed up fully three times adds
			// 3.
			if (isFull && starredVms.contains(row.get("VM_ID"))) {
				starredFullBackups++;
			}
			// Only STATUS 1 counts as success. Other statuses do not make a VM safe.
			if (Integer.valueOf(SUCCESS).equals(row.get("STATUS"))) {
				succeeded++;
				safeVms.add(row.get("VM_ID"));
			}
		}
		// This drops VMs that have backups but are no longer in the machines table, so unsafeVMs
		// cannot go negative. For example, 5 VMs with 3 safe give 2 unsafe.
		safeVms.retainAll(allVms);
		data.put("backupoperation", total);
		data.put("periodic_fb", periodicFullBackups);
		data.put("no_of_star_fb", starredFullBackups);
		data.put("safeVMs", safeVms.size());
		data.put("unsafeVMs", allVms.size() - safeVms.size());
		// The integer percentage is rounded down: 2 of 3 gives 66. No backups give 0.
		data.put("backup_success_percentage", total == 0 ? 0 : succeeded * 100 / total);
		return data;
	}
}
