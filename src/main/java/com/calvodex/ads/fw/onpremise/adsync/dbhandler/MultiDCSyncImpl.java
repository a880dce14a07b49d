package com.calvodex.ads.fw.onpremise.adsync.dbhandler;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.adsync.dbhandler.AttributeChangesHandler;
import com.calvodex.ads.fw.common.adsync.util.ADSyncUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.adsync.contants.OnPremADSyncConstants;
import com.calvodex.ads.fw.onpremise.adsync.handler.ObjectUVHCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes one domain controller's values of the multi-DC attributes into that DC's table (created
 * by OnPremMultiDCListener with UNIQUE_ID and the SYNC_IN_MULTI_DC columns), and registers every
 * object it wrote in the MultiDC_&lt;result id&gt; table, which ADSyncMultiDCResultProcessor joins
 * on to merge the values of all DCs. Objects not yet known (no unique id) and deleted objects are
 * left out.
 */
public class MultiDCSyncImpl extends AttributeChangesHandler {

	private static final Logger LOGGER = Logger.getLogger(MultiDCSyncImpl.class.getName());

	// Every DC listener of one run writes to the same result table.
	private static final Object RESULT_TABLE_LOCK = new Object();

	private Long resultRegisterId;
	private String resultTableName;
	// Column of the DC table vs the LDAP name its value comes from.
	private LinkedHashMap<String, String> columnVsLdapName = new LinkedHashMap<>();
	// Unique id vs the values of the object, waiting to be written.
	private LinkedHashMap<Long, JSONObject> pendingRows = new LinkedHashMap<>();

	public MultiDCSyncImpl(String tableName, String objectType, Long domainId, Long resultRegisterId) throws Exception {
		super(tableName);
		this.domainId = domainId;
		this.resultRegisterId = resultRegisterId;
		this.resultTableName = OnPremADSyncConstants.MULTIDC_RECENTLY_CHANGED_UVH_TABLE + resultRegisterId;
		// objectType may be a sync type (ADSADSyncObjects) or the object class itself.
		getObjectClass(objectType);
		if (this.syncObjectType == null) {
			this.syncObjectType = objectType;
			getObjClassId();
		}
		getColumnDetails();
	}

	private void getColumnDetails() throws Exception {
		TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(this.tableName);
		List<String> columns = new ArrayList<>(tableDefinition.getColumnNames());
		columns.remove("UNIQUE_ID");
		if (columns.isEmpty()) {
			return;
		}
		Criteria criteria = ADSyncUtil.getObjectClassCriteria(this.syncObjectType);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSADAttributeDetails", "ATTRIB_COLUMN_NAME"), columns.toArray(), 8));
		DataObject dataObject = CommonUtil.getPersistence().get("ADSADAttributeDetails", criteria);
		Iterator iterator = dataObject.getRows("ADSADAttributeDetails");
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			String columnName = (String) row.get("ATTRIB_COLUMN_NAME");
			if (!this.columnVsLdapName.containsKey(columnName)) {
				this.columnVsLdapName.put(columnName, (String) row.get("ATTRIB_LDAP_NAME"));
			}
		}
	}

	@Override
	public void addToTempTable(String guid, JSONObject changesRow, boolean isDeleted) {
		try {
			if (isDeleted) {
				return;
			}
			String objectGUID = ("{" + guid + "}").toUpperCase();
			Long uniqueId = ObjectUVHCache.getInstance().getGuidVsUVH(this.objTypeId).get(objectGUID);
			if (uniqueId == null) {
				return;
			}
			this.pendingRows.put(uniqueId, changesRow);
			if (this.pendingRows.size() >= BATCH_SIZE) {
				flushRows();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
		}
	}

	@Override
	public void handleChanges() throws Exception {
		flushRows();
	}

	/**
	 * Adds or updates the DC table row of each pending object, then registers the objects in the
	 * result table.
	 */
	private void flushRows() throws Exception {
		if (this.pendingRows.isEmpty()) {
			return;
		}
		Object[] uniqueIds = this.pendingRows.keySet().toArray();
		DataObject dataObject = CommonUtil.getPersistence().get(this.tableName, new Criteria(Column.getColumn(this.tableName, "UNIQUE_ID"), uniqueIds, 8));
		DataObject newRows = new WritableDataObject();
		for (Long uniqueId : this.pendingRows.keySet()) {
			Row row = dataObject.getRow(this.tableName, new Criteria(Column.getColumn(this.tableName, "UNIQUE_ID"), uniqueId, 0));
			boolean isNewRow = row == null;
			if (isNewRow) {
				row = new Row(this.tableName);
				row.set("UNIQUE_ID", uniqueId);
			}
			setColumnValues(row, this.pendingRows.get(uniqueId));
			if (isNewRow) {
				newRows.addRow(row);
			} else {
				dataObject.updateRow(row);
			}
		}
		CommonUtil.getPersistence().update(dataObject);
		CommonUtil.getPersistence().add(newRows);
		registerResults(uniqueIds);
		this.pendingRows = new LinkedHashMap<>();
	}

	private void setColumnValues(Row row, JSONObject changesRow) throws Exception {
		for (String columnName : this.columnVsLdapName.keySet()) {
			String ldapName = this.columnVsLdapName.get(columnName);
			if (!changesRow.has(ldapName)) {
				continue;
			}
			JSONArray values = changesRow.optJSONArray(ldapName);
			String value = values != null ? (values.length() > 0 ? values.get(0).toString() : null) : changesRow.get(ldapName).toString();
			row.set(columnName, value == null ? null : MetaDataUtil.convert(value, row.getColumnType(columnName)));
		}
	}

	private void registerResults(Object[] uniqueIds) throws Exception {
		synchronized (RESULT_TABLE_LOCK) {
			DataObject registered = CommonUtil.getPersistence().get(this.resultTableName, new Criteria(Column.getColumn(this.resultTableName, "UNIQUE_ID"), uniqueIds, 8));
			DataObject newRows = new WritableDataObject();
			for (Object uniqueId : uniqueIds) {
				if (registered.getRow(this.resultTableName, new Criteria(Column.getColumn(this.resultTableName, "UNIQUE_ID"), uniqueId, 0)) == null) {
					Row row = new Row(this.resultTableName);
					row.set("UNIQUE_ID", uniqueId);
					newRows.addRow(row);
				}
			}
			CommonUtil.getPersistence().add(newRows);
		}
	}
}
