package com.calvodex.rmp.respository.cloud.azure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.StorageManagedNative;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Azure Blob and Azure Files storages: a RMPStorageRepository row with its RMPAzureStorage row
 * (ACCOUNT_NAME, ACCOUNT_KEY, ROOT_FOLDER_NAME), in the way of the S3 type storages.
 */
public class AzStorageUtil {

	private static Logger logger = LogWriter.general;

	private static final String REPOSITORY_TABLE = "RMPStorageRepository";

	private static final String STORAGE_TABLE = "RMPAzureStorage";

	/**
	 * The storage's repository and Azure columns; ACCOUNT_KEY only when needPassword is true. An
	 * empty object when there is no such storage.
	 */
	public static JSONObject getStorageDetails(Long repositoryId, boolean needPassword) {
		JSONObject storage = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(REPOSITORY_TABLE));
			// Repository columns are read first and Azure columns second, so a column name present
			// in both tables ends up with the Azure value.
			query.addJoin(new Join(REPOSITORY_TABLE, STORAGE_TABLE, new String[] { "REPOSITORY_ID" }, new String[] { "REPOSITORY_ID" }, 2));
			query.addSelectColumn(Column.getColumn(REPOSITORY_TABLE, "*"));
			query.addSelectColumn(Column.getColumn(STORAGE_TABLE, "*"));
			query.setCriteria(new Criteria(Column.getColumn(REPOSITORY_TABLE, "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				putColumns(storage, dataObject.getFirstRow(REPOSITORY_TABLE));
				putColumns(storage, dataObject.getFirstRow(STORAGE_TABLE));
				if (!needPassword) {
					// The key is removed after both rows are merged, so no merge order can bring
					// ACCOUNT_KEY back when needPassword is false.
					storage.remove("ACCOUNT_KEY");
				}
			}
		} catch (Exception ex) {
			logger.severe("Exception in AzStorageUtil.getStorageDetails : " + LogWriter.getStackTrace(ex));
		}
		return storage;
	}

	/**
	 * Deletes the folder at pathSuffix under the storage's root folder; an empty pathSuffix
	 * targets the whole root folder.
	 */
	public static JSONObject deleteStorageData(Long repositoryId, String pathSuffix) {
		JSONObject response = new JSONObject();
		try {
			JSONObject storageDetails = getStorageDetails(repositoryId, true);
			// For an unknown repository the details are empty and getString throws, so the
			// exception is logged and an empty response is returned.
			response = StorageManagedNative.deleteBlobDirectory(storageDetails.getString("ACCOUNT_NAME"), storageDetails.getString("ACCOUNT_KEY"), storageDetails.getInt("REPOSITORY_TYPE"), storageDetails.getString("ROOT_FOLDER_NAME"), pathSuffix);
		} catch (Exception ex) {
			logger.severe("Exception in AzStorageUtil.deleteStorageData : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}

	private static void putColumns(JSONObject details, Row row) {
		for (Object column : row.getColumns()) {
			Object value = row.get((String) column);
			// Null columns are left out, so callers must test with has() rather than expect a null
			// entry.
			if (value != null) {
				details.put((String) column, value);
			}
		}
	}
}
