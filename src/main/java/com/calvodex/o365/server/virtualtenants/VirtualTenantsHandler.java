package com.calvodex.o365.server.virtualtenants;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.Range;
import com.adventnet.persistence.DataObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.util.CommonUtil;
import java.util.Set;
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
		// Read once into a local so the check and the return see the same value.
		Boolean supported = isVTSupported;
		if (supported == null) {
			// A null answer from the licence counts as not supported. The value stays cached until
			// resetVTSupport.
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
			// Ascending sort with a range of one row gives the lowest VIRTUAL_TENANT_ID.
			query.setRange(new Range(1, 1));
			DataObject dataObject = CommonUtil.getPersistenceLite().get(query);
			if (!dataObject.isEmpty()) {
				id = (Long) dataObject.getFirstRow(TABLE).get("VIRTUAL_TENANT_ID");
				// Only a found id is cached; -1 is not, so the table is read again on the next
				// call.
				defaultVTenantId = id;
				return id;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Unable to read the default virtual tenant", e);
		}
		return -1L;
	}

	/**
	 * Criteria keeping the rows whose user column (a user principal name) is a mailbox of one of
	 * the virtual tenants.
	 */
	public static Criteria getVTUserCriteria(Set<Long> virtualTenantIds, Column userColumn) {
		return new Criteria(userColumn, new DerivedColumn("VT_USERS", getVTUsersQuery(virtualTenantIds, null)), QueryConstants.IN, false);
	}

	/**
	 * Criteria keeping the objects of the given kind that belong to one of the virtual tenants.
	 * Users are matched by user principal name, or, with useSequenceId, by their USER_SEQ_ID in
	 * O365Users. The extra criteria, when given, narrows the virtual tenants' members.
	 */
	public static Criteria getVTObjectCriteria(Set<Long> virtualTenantIds, Column objectColumn, String objectType, Criteria memberCriteria, Boolean useSequenceId) {
		// Only users are known; any other kind throws.
		if (!"USERS".equalsIgnoreCase(objectType)) {
			throw new IllegalArgumentException("Virtual tenant criteria is not known for " + objectType);
		}
		SelectQuery members = getVTUsersQuery(virtualTenantIds, memberCriteria);
		// A null useSequenceId counts as false: users are matched by user principal name.
		if (!Boolean.TRUE.equals(useSequenceId)) {
			return new Criteria(objectColumn, new DerivedColumn("VT_USERS", members), QueryConstants.IN, false);
		}
		// Mailbox addresses of the members are turned into USER_SEQ_IDs through O365Users, so the
		// object column must hold sequence ids.
		SelectQuery users = new SelectQueryImpl(Table.getTable("O365Users"));
		users.addSelectColumn(Column.getColumn("O365Users", "USER_SEQ_ID"));
		users.setCriteria(new Criteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), new DerivedColumn("VT_USERS", members), QueryConstants.IN, false));
		return new Criteria(objectColumn, new DerivedColumn("USER_SEQ_ID", users), QueryConstants.IN, false);
	}

	/** The mailbox addresses of the virtual tenants' users. */
	private static SelectQuery getVTUsersQuery(Set<Long> virtualTenantIds, Criteria memberCriteria) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("O365VTenantsUsers"));
		query.addSelectColumn(Column.getColumn("O365VTenantsUsers", "MAILBOX_EMAIL"));
		Criteria criteria = new Criteria(Column.getColumn("O365VTenantsUsers", "VIRTUAL_TENANT_ID"), virtualTenantIds.toArray(), QueryConstants.IN);
		// Members with no mailbox address are left out of the list.
		criteria = criteria.and(new Criteria(Column.getColumn("O365VTenantsUsers", "MAILBOX_EMAIL"), null, QueryConstants.NOT_EQUAL));
		if (memberCriteria != null) {
			// The member criteria is joined by AND, so it can only narrow the members.
			criteria = criteria.and(memberCriteria);
		}
		query.setCriteria(criteria);
		return query;
	}
}
