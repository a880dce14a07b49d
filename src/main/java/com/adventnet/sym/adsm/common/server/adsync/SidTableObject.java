package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the objects collected by SidQueue into the per-domain SID table (see
 * SidTableUtil.createSIDTable), one row per object keyed by OBJECT_GUID.
 */
public class SidTableObject {

	private static Logger logger = Logger.getLogger(SidTableObject.class.getName());

	/**
	 * Only these keys are copied from an entry; other keys such as IS_DELETED are read but never
	 * written.
	 */
	private static final String[] SID_COLUMNS = {"SID_STRING", "OBJECT_GUID", "TYPE_STRING", "SID_IDENTIFIER", "DISPLAY_NAME", "DN_STRING",
			"OU_DN_NAME", "OU_NAME", "CREATION_TIME", "MODIFIED_TIME", "IMAGE_ICON", "RID_STRING"};

	private String tableName = null;

	public SidTableObject(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Deletes all rows of the given object type (user, inetOrgPerson, group, computer or
	 * foreignSecurityPrincipal), using the SID_IDENTIFIER that SidQueue gives that type.
	 */
	public void deleteRows(String objectType) {
		int sidIdentifier;
		if (objectType.equals("computer")) {
			sidIdentifier = 3;
		} else if (objectType.equals("user") || objectType.equals("inetOrgPerson")) {
			// user and inetOrgPerson share identifier 1, so deleting either type clears the rows
			// of both.
			sidIdentifier = 1;
		} else if (objectType.equals("group")) {
			sidIdentifier = 2;
		} else if (objectType.equals("foreignSecurityPrincipal")) {
			sidIdentifier = 4;
		} else {
			logger.log(Level.INFO, "No SID rows to delete for object type " + objectType + " in " + tableName);
			return;
		}
		QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
		queryGen.deleteFromSIDTable(tableName, sidIdentifier);
	}

	/**
	 * Adds or updates one row per GUID of guidList with the column values found in its entry of
	 * resultTable; only the columns present in the entry are changed on an existing row. An object
	 * whose IS_DELETED is true is removed from the table.
	 */
	public void addOrUpdateRow(Hashtable resultTable, ArrayList guidList, boolean isFullSync) throws Exception {
		// With no GUIDs there is no query and no update call.
		if (guidList == null || guidList.isEmpty()) {
			return;
		}
		// Existing rows of the whole batch are fetched in one query rather than one per GUID.
		Criteria c = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), guidList.toArray(), 8);
		DataObject dataObject = CommonUtil.getPersistence().get(tableName, c);
		Hashtable existingRows = new Hashtable();
		for (Iterator it = dataObject.getRows(tableName); it.hasNext();) {
			Row row = (Row) it.next();
			// If two rows share a GUID, the later one replaces the earlier here and only that one
			// is updated.
			existingRows.put(row.get("OBJECT_GUID"), row);
		}
		ArrayList doneGuids = new ArrayList();
		int added = 0;
		int updated = 0;
		for (int i = 0; i < guidList.size(); i++) {
			String guid = (String) guidList.get(i);
			// A GUID listed twice is handled once; each check scans doneGuids, so the cost grows
			// with the square of the batch size.
			if (doneGuids.contains(guid)) {
				continue;
			}
			doneGuids.add(guid);
			Properties prop = (Properties) resultTable.get(guid);
			if (prop == null) {
				continue;
			}
			Row row = (Row) existingRows.get(guid);
			// Only a Boolean true deletes the row; a String "true" does not.
			if (Boolean.TRUE.equals(prop.get("IS_DELETED"))) {
				if (row != null) {
					dataObject.deleteRow(row);
				}
				continue;
			}
			boolean isNew = (row == null);
			if (isNew) {
				// A new row needs SID_STRING, but an update of an existing row does not.
				if (prop.get("SID_STRING") == null) {
					logger.log(Level.FINE, "No SID for object " + guid + ", not added to " + tableName);
					continue;
				}
				row = new Row(tableName);
			}
			for (int j = 0; j < SID_COLUMNS.length; j++) {
				Object value = prop.get(SID_COLUMNS[j]);
				// A missing key leaves the column unchanged on an existing row and unset on a new
				// one.
				if (value != null) {
					row.set(SID_COLUMNS[j], value);
				}
			}
			if (isNew) {
				dataObject.addRow(row);
				added++;
			} else {
				dataObject.updateRow(row);
				updated++;
			}
		}
		// One update call writes all adds, updates and deletes of the batch.
		CommonUtil.getPersistence().update(dataObject);
		// The total counts duplicates, skipped and deleted GUIDs, so added plus updated can be
		// less than it.
		logger.log(isFullSync ? Level.FINE : Level.INFO, tableName + " : added " + added + ", updated " + updated + " of " + guidList.size());
	}
}
