/*
 * Syncs the manager link attribute of directory objects into a ranged link table, and writes
 * manager name and DN columns onto each object's base table row. For each changed object,
 * addToTempTable resolves or allocates the object's ID and sends it down a deletion, link-addition
 * or link-removal path. Counters checked against the inherited batchSize trigger the flushes.
 * Queued base-table updates sit in updateRows until they are dumped. Once every object is fed in,
 * handleChanges must run once. It writes the remaining rows, stamps the front link type, moves
 * temp rows into the ranged table, applies deletions and drops the temp table.
 */
package com.calvodex.ads.fw.onpremise.adsync.dbhandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.adsync.dbhandler.ADSyncDBDump;
import com.calvodex.ads.fw.common.adsync.querygenerator.QueryOptimizer;
import com.calvodex.ads.fw.common.adsync.util.AttributeChangesUtil;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.onpremise.adsync.handler.ObjectUVHCache;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ManagerAttrChangesHandler extends RangedAttributeChangesHandler {

	private static final Logger LOGGER = Logger.getLogger(ManagerAttrChangesHandler.class.getName());
	/**
	 * Resolved once from frontLinkObjectTypeID; every queued MANAGER update targets this table.
	 */
	private String baseTableNameStr;
	/**
	 * Carries the ID from upsertRow to updateBaseTableDetails, which falls back to it when the
	 * GUID lookup finds nothing yet.
	 */
	private Long currentFrontLinkObjectID;
	protected ArrayList updateRows = new ArrayList();
	protected Integer updateCount = 0;
	/**
	 * Columns copied from the temp table into the ranged table in step 2 of
	 * moveDataToRangedTableFromTempTable.
	 */
	protected String[] managerTableColList = { "UNIQUE_ID", "FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_ID",
			"BACKLINK_OBJECT_TYPE_ID", "FRONTLINK_OBJECT_TYPE_ID" };

	public ManagerAttrChangesHandler(String tableName, String syncProfile, Long domainID,
			HashMap<String, Boolean> othDet) throws Exception {
		super(tableName, syncProfile, domainID, othDet);
		// This runs after super(...) because it reads frontLinkObjectTypeID.
		getOtherInfo();
	}

	private void getOtherInfo() throws DataAccessException {
		baseTableNameStr = getBaseTableNameFromObjectId(frontLinkObjectTypeID);
	}

	/**
	 * The order matters: the type column is stamped before the move, and the temp table is dropped
	 * last because the move reads it. An exception stops the run at that step and is only logged,
	 * so the later steps, cleanUp included, do not run.
	 */
	public void handleChanges() {
		try {
			processAdditions();
			moveDataToRangedTableFromTempTable();
			handleUpdates();
			cleanUp();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
		}
	}

	private void processAdditions() throws Exception {
		// Discovery rows are flushed before the queued updates are dumped, which is the same order
		// addToTempTable keeps when updateCount overflows.
		flushDiscoveryChanges();
		ADSyncDBDump.update(updateRows);
		CommonUtil.getPersistence().add(addtionRows);
		updateFrontLinkType();
	}

	private void updateFrontLinkType() throws Exception {
		// The temp table is walked in criteria batches keyed on UNIQUE_ID with UPSERT_LIMIT. Every
		// matched row gets this handler's one front link type.
		QueryOptimizer queryOptimizer = new QueryOptimizer(tempTable, null, Arrays.asList(new String[] { "UNIQUE_ID" }),
				null, DBHandler.getPersistence(), QueryOptimizer.UPSERT_LIMIT, true);

		while (queryOptimizer.hasNext()) {
			Criteria criteria = queryOptimizer.next();
			UpdateQuery updateQuery = new UpdateQueryImpl(tempTable);
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("FRONTLINK_OBJECT_TYPE_ID", frontLinkObjectTypeID);
			CommonUtil.getPersistence().update(updateQuery);
		}
	}

	protected void cleanUp() throws SQLException, DataAccessException {
		DataAccess.dropTable(tempTable);
	}

	private void handleUpdates() {
		// The deletion temp table, the ranged link table and the two key columns go to the
		// inherited processMarkedAsDeletedRows.
		processMarkedAsDeletedRows(linkedAttrDeletionTempTableName, linkedAttributeType.linkedAttrTableName, "FRONTLINK_OBJECT_ID",
				"BACKLINK_OBJECT_ID");
	}

	/**
	 * The thresholds differ: with batchSize 500, discovery rows flush on the 500th new object
	 * (>=), while additions flush only on the 501st (>). Errors are logged, never thrown.
	 */
	public void addToTempTable(String guid, JSONObject changesRow, boolean isDeleted) {
		try {
			upsertRow(guid,changesRow);
			if (addedRowCount >= batchSize) {
				flushDiscoveryChanges();
				addedRowCount = 0;
			}

			if (additionCount > batchSize) {
				flushAdditionChanges();
				additionCount = 0;
			}

			// An update flush first flushes discovery rows and resets that counter, so queued
			// updates never run ahead of the base rows they touch.
			if (updateCount > batchSize) {
				flushDiscoveryChanges();
				addedRowCount = 0;
				ADSyncDBDump.update(updateRows);
				updateRows = new ArrayList();
				updateCount = 0;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
		}
	}

	/**
	 * The GUID is wrapped in braces and upper-cased, so "ab-12" becomes "{AB-12}", before the ID
	 * lookup. The method always returns null.
	 */
	private Row upsertRow(String guid, JSONObject changesRow) {
		String frontLinkObjectGUID = "{" + guid + "}";
		frontLinkObjectGUID = frontLinkObjectGUID.toUpperCase();
		Properties prop = JSONUtil.getPropFromJson(changesRow);
		RangedAttributeSyncUtil.addOrUpdateSyncProperty(prop, "objectGUID", frontLinkObjectGUID);
		String frontLinkObjectDN = RangedAttributeSyncUtil.getSyncProperty(prop,"distinguishedName");
		
		try {
			Long frontLinkObjectID = RangedAttributeSyncUtil.getFrontLinkObjectIDFromGUID(linkedAttributeType,
					frontLinkObjectTypeID, frontLinkObjectGUID, objectClassVsId);

			// An unknown GUID gets a fresh ID and a base-table row queued in discoveryChangesDo,
			// which counts toward addedRowCount.
			if (frontLinkObjectID == null) {
				String uniqueId = ObjectUVHCache.getInstance().getNewUniqueId(frontLinkObjectGUID,
						frontLinkObjectTypeID, baseTableName);
				frontLinkObjectID = Long.valueOf(uniqueId);
				addedRowCount++;
				RangedAttributeSyncUtil.addRowForObjectSpeicifcTable(discoveryChangesDo, frontLinkObjectID,
						frontLinkObjectGUID, frontLinkObjectDN, baseTableName, domainId);
			}

			// This must be set before updateBaseTableDetails, which reads it.
			currentFrontLinkObjectID = frontLinkObjectID;
			updateBaseTableDetails(prop);
			// There are four cases. A deleted object drops its links and is queued for deletion.
			// An empty link list drops its links, and a non-empty one adds them. A missing
			// attribute drops the links only for USN-type syncs and otherwise changes nothing.
			if (RangedAttributeSyncUtil.getSyncProperty(prop, "isDeleted")
					.equalsIgnoreCase("1")) {
				processFrontLinkDeletion(frontLinkObjectID);
				addRowForDeletionQueue(null, frontLinkObjectID, frontLinkObjectTypeID);
			} else if (prop.containsKey(linkedAttributeType.linkName)) {
				ArrayList<String> managerDN = (ArrayList<String>) prop.get(linkedAttributeType.linkName);
				if (managerDN.size() == 0) {
					processFrontLinkDeletion(frontLinkObjectID);
				} else {
					processLinksForAddition(frontLinkObjectID, managerDN);
				}
			} else if (isSyncUSNType) {
				processFrontLinkDeletion(frontLinkObjectID);
			}
		} catch (Exception e) {
			LOGGER.severe("Exception in RangedAttributeSyncImpl - addRow() for :: " + prop);
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
		}
		return null;
	}

	/**
	 * Only the first DN in the link list is used. An empty list writes "-" to both columns, and a
	 * missing attribute queues no update at all.
	 */
	private void updateBaseTableDetails(Properties prop) {
		try {
			String objectGUID = RangedAttributeSyncUtil.getSyncProperty(prop, "objectGUID");
			// The ID is looked up again here. It may be null if this object's ID was just
			// allocated, in which case the ID resolved in upsertRow is used.
			Long uvhID = RangedAttributeSyncUtil.getFrontLinkObjectIDFromGUID(linkedAttributeType,
					frontLinkObjectTypeID, objectGUID, objectClassVsId);
			if (uvhID == null) {
				uvhID = currentFrontLinkObjectID;
			}
			String managerDN = null;
			String manager = null;
			if (prop.containsKey(linkedAttributeType.linkName)) {
				ArrayList<String> managerDNList = (ArrayList<String>) prop.get(linkedAttributeType.linkName);
				if (managerDNList.size() > 0) {
					managerDN = managerDNList.get(0);
					manager = AttributeChangesUtil.getNameFromDN(managerDNList.get(0));
				} else {
					managerDN = "-";
					manager = "-";
				}
			}

			if (managerDN != null) {
				UpdateQuery updateQuery = new UpdateQueryImpl(baseTableNameStr);
				// The update matches the single base row whose UNIQUE_ID equals the resolved ID.
				Criteria criteria = new Criteria(Column.getColumn(baseTableNameStr, "UNIQUE_ID"), uvhID, 0);
				updateQuery.setCriteria(criteria);
				updateQuery.setUpdateColumn("MANAGER", manager);
				updateQuery.setUpdateColumn("MANAGER_DN", managerDN);
				updateRows.add(updateQuery);
				updateCount++;
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
		}
	}

	protected void moveDataToRangedTableFromTempTable() throws Exception {
		// On a full sync, step 1 is skipped and only the insert runs.
		if (!isFullSync) {
			// Step 1: delete rows in the ranged table whose back link differs from the temp table
			Criteria criteria = new Criteria(Column.getColumn(tempTable, "BACKLINK_OBJECT_ID"),
					Column.getColumn(linkedAttributeType.linkedAttrTableName, "BACKLINK_OBJECT_ID"), 1);
			criteria = criteria.and(new Criteria(Column.getColumn(tempTable, "FRONTLINK_OBJECT_TYPE_ID"),
					Column.getColumn(linkedAttributeType.linkedAttrTableName, "FRONTLINK_OBJECT_TYPE_ID"), 0));
			// Matching on FRONTLINK_OBJECT_TYPE_ID limits the deletion to ranged rows of this
			// handler's front link type.
			deleteFromRangedAttrBaseTable(linkedAttributeType.linkedAttrTableName, tempTable, "FRONTLINK_OBJECT_ID", criteria);
		}
		// Step 2: insert changed or missing rows from the temp table into the ranged table
		Criteria criteria = new Criteria(Column.getColumn(tempTable, "BACKLINK_OBJECT_ID"),
				Column.getColumn(linkedAttributeType.linkedAttrTableName, "BACKLINK_OBJECT_ID"), 1);
		criteria = criteria.or(Column.getColumn(linkedAttributeType.linkedAttrTableName, "BACKLINK_OBJECT_ID"),
				null, 0);
		insertIntoRangedAttrBaseTable(linkedAttributeType.linkedAttrTableName, tempTable, Arrays.asList(managerTableColList), criteria, "FRONTLINK_OBJECT_ID");
	}
}
