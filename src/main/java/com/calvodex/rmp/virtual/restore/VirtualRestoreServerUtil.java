package com.calvodex.rmp.virtual.restore;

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
 * The restores of the virtual machines (RMPVirtualRestoreOperations: one row per restore of a VM,
 * with its RESTORE_TYPE FULL or DISK, whether it went to the VM's own host, and its STATUS, 1 when
 * it succeeded).
 */
public class VirtualRestoreServerUtil {

	private static final String OPERATIONS_TABLE = "RMPVirtualRestoreOperations";
	private static final int SUCCESS = 1;

	/**
	 * Usage figures of the restores of the virtual environment for the usage tracker:
	 * restore_success_percentage, full_restore, disk_restore, vms_restored and
	 * same_host_restoration.
	 */
	public static JSONObject updataMEtrackerData(int virtualEnvironment) throws Exception {
		DataObject operations = CommonUtil.getPersistence().get(OPERATIONS_TABLE, new Criteria(Column.getColumn(OPERATIONS_TABLE, "VIRTUAL_ENVIRONMENT"), virtualEnvironment, QueryConstants.EQUAL));
		int total = 0, succeeded = 0, fullRestores = 0, diskRestores = 0, sameHost = 0;
		Set<Object> restoredVms = new HashSet<>();
		for (Iterator<?> rows = operations.getRows(OPERATIONS_TABLE); rows.hasNext();) {
			Row row = (Row) rows.next();
			total++;
			// Types other than FULL and DISK are in neither figure but still in the total.
			if ("FULL".equals(row.get("RESTORE_TYPE"))) {
				fullRestores++;
			} else if ("DISK".equals(row.get("RESTORE_TYPE"))) {
				diskRestores++;
			}
			if (Boolean.TRUE.equals(row.get("IS_SAME_HOST"))) {
				sameHost++;
			}
			if (Integer.valueOf(SUCCESS).equals(row.get("STATUS"))) {
				succeeded++;
				// vms_restored counts distinct VMs with at least one successful restore.
				restoredVms.add(row.get("VM_ID"));
			}
		}
		JSONObject data = new JSONObject();
		// The percentage is rounded down: 9 of 10 gives 90 and 2 of 3 gives 66. No restores give
		// 0.
		data.put("restore_success_percentage", total == 0 ? 0 : succeeded * 100 / total);
		data.put("full_restore", fullRestores);
		data.put("disk_restore", diskRestores);
		data.put("vms_restored", restoredVms.size());
		data.put("same_host_restoration", sameHost);
		return data;
	}
}
