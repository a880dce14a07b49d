package com.calvodex.rmp.patch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

/**
 * State of the data migration run after an upgrade, as recorded in RMPDataMigrationInfo: one row
 * per migration operation (OPERATION_TYPE, a MigrationConstants value) and upgrade
 * (PREVIOUS_VERSION, the build upgraded from), with its STATUS (MigrationConstants Start or
 * Finish). The row of DataMigration itself stands for the whole migration.
 */
public class PatchManager {

	private static final String MIGRATION_TABLE = "RMPDataMigrationInfo";

	/** The build the product was last upgraded from; 0 when it never was. */
	public static long oldVersion = readOldVersion();

	/** True while the data migration of the last upgrade has not finished. */
	public static boolean getDataMigrationStatus() {
		Row row = getLatestRow(MigrationConstants.DataMigration.value);
		// A DataMigration row whose STATUS is anything but Finish counts as unfinished; with no
		// row, migration is reported as finished.
		return row != null && ((Number) row.get("STATUS")).intValue() != MigrationConstants.Finish.id;
	}

	/**
	 * STATUS (MigrationConstants Start or Finish id) of the operation in the last upgrade that ran
	 * it; MigrationConstants.NotInserted.id when it never ran.
	 */
	public static int checkIfToDoOperation(Long operationId) {
		Row row = getLatestRow(operationId);
		return row == null ? MigrationConstants.NotInserted.id : ((Number) row.get("STATUS")).intValue();
	}

	private static long readOldVersion() {
		Row row = getLatestRow(MigrationConstants.DataMigration.value);
		return row == null ? 0L : ((Number) row.get("PREVIOUS_VERSION")).longValue();
	}

	private static Row getLatestRow(Long operationType) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(MIGRATION_TABLE));
			query.setCriteria(new Criteria(Column.getColumn(MIGRATION_TABLE, "OPERATION_TYPE"), operationType, QueryConstants.EQUAL));
			// Sorting by PREVIOUS_VERSION descending makes the first row the one of the latest
			// upgrade.
			query.addSortColumn(new SortColumn(new Column(MIGRATION_TABLE, "PREVIOUS_VERSION"), false));
			query.addSelectColumn(new Column(MIGRATION_TABLE, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			return dataObject.isEmpty() ? null : dataObject.getFirstRow(MIGRATION_TABLE);
		} catch (Exception e) {
			// A failed read looks like no row: oldVersion becomes 0, migration reads as finished,
			// and every operation reads as NotInserted.
			LogWriter.general.severe("Exception in PatchManager.getLatestRow : " + LogWriter.getStackTrace(e));
		}
		return null;
	}
}
