package com.calvodex.rmp.virtual;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.common.util.CommonUtil;

/**
 * Common helpers of the virtual machine backup: the virtual environments (1 VMware, 2 Hyper-V,
 * stored as VIRTUAL_ENVIRONMENT in its tables).
 */
public class VirtualMachineUtil {

	public static final int VMWARE = 1;
	public static final int HYPERV = 2;

	/** Name of the virtual environment constant: VMWARE or HYPERV. */
	public static String convertVirtualConstantToName(int virtualEnvironment) {
		switch (virtualEnvironment) {
			case VMWARE:
				return "VMWARE";
			case HYPERV:
				return "HYPERV";
			default:
				// Any other constant is refused rather than given a name.
				throw new IllegalArgumentException("Unknown virtual environment " + virtualEnvironment);
		}
	}

	/** Number of the table's rows of the virtual environment that also match criteria (none: all of them). */
	public static int count(String table, int virtualEnvironment, Criteria criteria) throws Exception {
		// The environment filter is always applied; criteria can only narrow it further.
		Criteria environmentCriteria = new Criteria(Column.getColumn(table, "VIRTUAL_ENVIRONMENT"), virtualEnvironment, QueryConstants.EQUAL);
		if (criteria != null) {
			environmentCriteria = environmentCriteria.and(criteria);
		}
		// The count is never negative, and an empty result counts as zero.
		return Math.max(0, CommonUtil.getPersistence().get(table, environmentCriteria).size(table));
	}
}
