package com.calvodex.o365.server.virtualtenants;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.Range;
import com.adventnet.persistence.DataObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.util.CommonUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Virtual tenants: parts of a Microsoft 365 tenant that are delegated on their own. They are
 * offered only when the licence has the virtual tenants delegation; the default virtual tenant
 * (the first one, made with the product) holds everything not put in another one.
 */
public class VirtualTenantsHandler {

	private static final Logger logger = Logger.getLogger("O365Logger");
	private static final String TABLE = "O365VirtualTenantDetails";

	private static volatile Boolean isVTSupported = null;
	private static volatile Long defaultVTenantId = null;

	/** True when the licence allows delegation by virtual tenants. */
	public static boolean isVirtualTenantSupported() {
		Boolean supported = isVTSupported;
		if (supported == null) {
			supported = Boolean.TRUE.equals(LicenseManager.isVTenantDelegation());
			isVTSupported = supported;
		}
		return supported;
	}

	/** Forgets the cached support, so that it is read again from the licence (after a licence change). */
	public static void resetVTSupport() {
		isVTSupported = null;
	}

	/** Id of the default virtual tenant: the lowest id in O365VirtualTenantDetails, or -1 when there is none. */
	public static Long getDefaultVTenantId() {
		Long id = defaultVTenantId;
		if (id != null) {
			return id;
		}
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(TABLE));
			query.addSelectColumn(Column.getColumn(TABLE, "VIRTUAL_TENANT_ID"));
			query.addSortColumn(new SortColumn(Column.getColumn(TABLE, "VIRTUAL_TENANT_ID"), true));
			query.setRange(new Range(1, 1));
			DataObject dataObject = CommonUtil.getPersistenceLite().get(query);
			if (!dataObject.isEmpty()) {
				id = (Long) dataObject.getFirstRow(TABLE).get("VIRTUAL_TENANT_ID");
				defaultVTenantId = id;
				return id;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Unable to read the default virtual tenant", e);
		}
		return -1L;
	}
}
