/*
 * Manages S3-compatible storage repositories kept as an RMPStorageRepository row joined to an
 * RMPS3Compatible row. Public add, update, refresh, delete and connect methods take request JSON
 * or an id, check names through checkDuplicate, validate keys through StorageManagedNative, then
 * write rows via createStorage or editStorage. Each returns a JSON object with a status flag and
 * messages; writes also return an xmlAttributes block with encrypted keys, and add, update and
 * delete attach audit fields under normalParams. Most methods catch their own exceptions, log them
 * and return whatever response was built so far.
 */
package com.calvodex.rmp.respository.cloud.s3;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.es.node.ESNodeDetails;
import com.calvodex.rmp.esarchive.BackupArchiveUtil;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.util.ResourceBundleUtil;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class S3StorageUtil {

	private static Logger logger = LogWriter.general;

	/**
	 * Lists one page of non-deleted repositories of the given type, sorted by id. The range start
	 * is 1-based: pageNo 0 with tableLimit 10 starts at record 1, and pageNo 2 starts at record
	 * 21. On any exception the response is returned without the storages and count keys, since
	 * both are put only after the loop.
	 */
	public static JSONObject getAllStorages(int pageNo, int tableLimit, int repositoryType) {
		JSONObject response = new JSONObject();
		JSONArray storages = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
			Join join = new Join("RMPStorageRepository", "RMPS3Compatible", new String[] { "REPOSITORY_ID" }, new String[] { "REPOSITORY_ID" }, 2);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_TYPE"));
			query.addSelectColumn(Column.getColumn("RMPS3Compatible", "S3_STORAGE_ID"));
			query.addSelectColumn(Column.getColumn("RMPS3Compatible", "META_REPOSITORY_ID"));
			query.addSelectColumn(Column.getColumn("RMPS3Compatible", "ROOT_FOLDER_NAME"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "BACKUP_SIZE"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_STATUS"));
			query.addSelectColumn(Column.getColumn("RMPS3Compatible", "REGION"));
			query.addSortColumn(new SortColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), true));
			query.setRange(new Range((pageNo * tableLimit) + 1, tableLimit));
			Criteria crit = new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_TYPE"), repositoryType, QueryConstants.EQUAL));
			query.setCriteria(crit);
			CVTableModel model = DBUtil.getCVTableModel(query);
			int rowcount = model.getRowCount();
			for (int i = 0; i < rowcount; i++) {
				JSONObject storageDetails = new JSONObject();
				// Column indexes follow the order of the addSelectColumn calls above, so adding or
				// reordering a select column means shifting these indexes.
				storageDetails.put("REPOSITORY_ID", model.getValueAt(i, 0));
				storageDetails.put("REPOSITORY_NAME", model.getValueAt(i, 1));
				storageDetails.put("REPOSITORY_TYPE", model.getValueAt(i, 2));
				storageDetails.put("S3_STORAGE_ID", model.getValueAt(i, 3));
				storageDetails.put("META_REPOSITORY_ID", model.getValueAt(i, 4));
				storageDetails.put("ROOT_FOLDER_NAME", model.getValueAt(i, 5));
				storageDetails.put("USAGE", model.getValueAt(i, 6));
				// REPOSITORY_STATUS holds a resource key, such as the one createStorage writes,
				// and it is converted to a display string here.
				storageDetails.put("STATUS", ResourceBundleUtil.parseI18NKey(model.getValueAt(i, 7).toString()));
				storageDetails.put("REGION", model.getValueAt(i, 8));
				// Looks up the meta repository once per row to add its name; the
				// META_REPOSITORY_ID value is cast to Long.
				storageDetails.put("META_REPO_NAME", ESNodeDetails.getRepositoryDetails((Long) model.getValueAt(i, 4)).getString("REPOSITORY_NAME"));
				storages.put(storageDetails);
			}
			response.put("storages", storages);
			// count comes from the model's total-records figure, not from rowcount.
			response.put("count", model.getTotalRecordsCount());
		} catch (Exception ex) {
			logger.severe("Exception in S3StorageUtil.getAllStorages : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}

	/**
	 * Returns null when the name may be used, otherwise an error message. A non-deleted repository
	 * of any type with the same name gives message 7. Otherwise the same query is widened with the
	 * S3 join and filtered again by type and root folder. A match there gives message 6 only when
	 * adding, because updateStorage passes true.
	 */
	private static String checkDuplicate(String name, int repositoryType, String rootFolder, boolean updateStorage) {
		String response = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
			Criteria mainCrit = new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, QueryConstants.EQUAL);
			Criteria crit = mainCrit.and(new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"), name, QueryConstants.EQUAL));
			query.setCriteria(crit);
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if (dObj.isEmpty()) {
				Join join = new Join("RMPStorageRepository", "RMPS3Compatible", new String[] { "REPOSITORY_ID" }, new String[] { "REPOSITORY_ID" }, 2);
				query.addJoin(join);
				query.addSelectColumn(Column.getColumn("RMPS3Compatible", "S3_STORAGE_ID"));
				// Built from mainCrit rather than crit, so the name condition is dropped and the
				// second check matches on type and root folder alone.
				crit = mainCrit.and(new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_TYPE"), repositoryType, QueryConstants.EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("RMPS3Compatible", "ROOT_FOLDER_NAME"), rootFolder, QueryConstants.EQUAL));
				query.setCriteria(crit);
				dObj = CommonUtil.getPersistence().get(query);
				if (!updateStorage && !dObj.isEmpty()) {
					response = S3StorageConstants.getErrorMessage(6);
				}
			} else {
				response = S3StorageConstants.getErrorMessage(7);
			}
		} catch (Exception ex) {
			logger.severe("Exception in S3StorageUtil.checkDuplicate : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}

	/**
	 * Reads the details without the ACCESS_KEY and SECRET_ACCESS_KEY columns.
	 */
	public static JSONObject getStorageDetails(Long repositoryId) {
		return getStorageDetails(repositoryId, false);
	}

	/**
	 * Fetches the joined row for one id, filtered on REPOSITORY_ID only, so deleted repositories
	 * are returned too. When the row count is not exactly 1, the object stays empty, and callers
	 * that call getString on it throw into their own catch. With needPassword, the two key columns
	 * are appended at indexes 10 and 11.
	 */
	public static JSONObject getStorageDetails(Long repositoryId, boolean needPassword) {
		JSONObject storage = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
			Join join = new Join("RMPStorageRepository", "RMPS3Compatible", new String[] { "REPOSITORY_ID" }, new String[] { "REPOSITORY_ID" }, 2);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_TYPE"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "IS_DELETED"));
			query.addSelectColumn(Column.getColumn("RMPS3Compatible", "S3_STORAGE_ID"));
			query.addSelectColumn(Column.getColumn("RMPS3Compatible", "META_REPOSITORY_ID"));
			query.addSelectColumn(Column.getColumn("RMPS3Compatible", "ROOT_FOLDER_NAME"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "BACKUP_SIZE"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_STATUS"));
			query.addSelectColumn(Column.getColumn("RMPS3Compatible", "REGION"));
			if (needPassword) {
				query.addSelectColumn(Column.getColumn("RMPS3Compatible", "ACCESS_KEY"));
				query.addSelectColumn(Column.getColumn("RMPS3Compatible", "SECRET_ACCESS_KEY"));
			}
			query.addSortColumn(new SortColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), true));
			query.setCriteria(new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL));
			CVTableModel model = DBUtil.getCVTableModel(query);
			if (model.getRowCount() == 1) {
				storage.put("REPOSITORY_ID", model.getValueAt(0, 0));
				storage.put("REPOSITORY_TYPE", model.getValueAt(0, 1));
				storage.put("REPOSITORY_NAME", model.getValueAt(0, 2));
				storage.put("IS_DELETED", model.getValueAt(0, 3));
				storage.put("S3_STORAGE_ID", model.getValueAt(0, 4));
				storage.put("META_REPOSITORY_ID", model.getValueAt(0, 5));
				storage.put("ROOT_FOLDER_NAME", model.getValueAt(0, 6));
				storage.put("USAGE", model.getValueAt(0, 7));
				storage.put("STATUS", ResourceBundleUtil.parseI18NKey(model.getValueAt(0, 8).toString()));
				storage.put("REGION", model.getValueAt(0, 9));
				if (needPassword) {
					storage.put("ACCESS_KEY", model.getValueAt(0, 10));
					storage.put("SECRET_ACCESS_KEY", model.getValueAt(0, 11));
				}
			}
		} catch (Exception ex) {
			logger.severe("Exception in S3StorageUtil.getStorageDetails : " + LogWriter.getStackTrace(ex));
		}
		return storage;
	}

	/**
	 * Callers read errorCode from the native result, where 0 takes the success path, and
	 * createStorage also reads an optional region from it.
	 */
	private static JSONObject validateStorage(String accessKey, String secretKey, int storageType, String rootFolder) {
	    return StorageManagedNative.validateS3Storage(accessKey, secretKey, storageType, rootFolder);
	}

    private static JSONObject calculateUsage(String accessKey, String secretKey, int storageType, String rootFolder, String region) {
        return StorageManagedNative.calculateS3Usage(accessKey, secretKey, storageType, rootFolder, region);
	}

	/**
	 * Creates a repository from the name, account, key, rootfolder and repositoryType fields. The
	 * duplicate check runs before native validation. Audit fields are added afterwards whether the
	 * create succeeded or failed.
	 */
	public static JSONObject addStorage(JSONObject params) {
		JSONObject response = new JSONObject();
		try {
			int repositoryType = params.getInt("repositoryType");
			Long metaRepositoryId = params.optLong("metaRepositoryId");
			// optLong yields 0 when metaRepositoryId is absent, and that falls back to the local
			// node's repository id.
			if (metaRepositoryId.compareTo(0L) == 0) {
				metaRepositoryId = ESClusterDetails.getESRepositories(ESConstants.LOCALHOST_NODE_NAME, false).getLong("REPOSITORY_ID");
			}
			String name = params.get("name").toString();
			String accessKey = params.get("account").toString();
			String secretKey = params.get("key").toString();
			String rootFolder = params.get("rootfolder").toString();
			// Only the AWS S3 and Wasabi types label the root folder as Bucket Name in the audit
			// fields.
			String auditKey = (repositoryType == RepositoryConstants.RepositoryTypes.AWS_S3.repositoryType || repositoryType == RepositoryConstants.RepositoryTypes.WASABI.repositoryType) ? "Bucket Name" : "";
			String isDuplicate = checkDuplicate(name, repositoryType, rootFolder, false);
			if (isDuplicate == null) {
				JSONObject storageStatus = validateStorage(accessKey, secretKey, repositoryType, rootFolder);
				response = createStorage(storageStatus, name, accessKey, secretKey, repositoryType, rootFolder, metaRepositoryId);
			} else {
				response.put("status", false);
				response.put("message", isDuplicate);
			}
			JSONObject auditParams = new JSONObject();
			auditParams.put("Repository Type", RepositoryConstants.RepositoryTypes.getRepositoryType(repositoryType));
			auditParams.put("Repository Name", name);
			auditParams.put(auditKey, rootFolder);
			// On failure the reason prefers errorMessage, which createStorage sets from the native
			// result. Otherwise it uses message, which comes from checkDuplicate or the error-code
			// mapping.
			if (!response.getBoolean("status")) {
				auditParams.put("Reason", S3StorageConstants.getI18NString(response.optString("errorMessage", response.getString("message"))));
			}
			response.put("normalParams", auditParams);
		} catch (Exception ex) {
			logger.severe("Exception in S3StorageUtil.addStorage : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}

	/**
	 * Renames a repository and replaces its keys. The root folder is not written by editStorage,
	 * so it stays as stored.
	 */
	public static JSONObject updateStorage(JSONObject params) {
		JSONObject response = new JSONObject();
		try {
			Long repositoryId = params.getLong("repositoryId");
			int repositoryType = params.getInt("repositoryType");
			String name = params.get("name").toString();
			String accessKey = params.get("account").toString();
			String secretKey = params.get("key").toString();
			String rootFolder = params.get("rootfolder").toString();
			String auditKey = (repositoryType == RepositoryConstants.RepositoryTypes.AWS_S3.repositoryType || repositoryType == RepositoryConstants.RepositoryTypes.WASABI.repositoryType) ? "Bucket Name" : "";
			JSONObject currentStorageDetails = S3StorageUtil.getStorageDetails(repositoryId);
			// The duplicate check runs only when the name changes. It passes updateStorage true,
			// so only a name clash with another repository is reported, not a root-folder clash.
			String isDuplicate = currentStorageDetails.getString("REPOSITORY_NAME").equals(name) ? null : checkDuplicate(name, repositoryType, rootFolder, true);
			if (isDuplicate == null) {
				JSONObject storageStatus = validateStorage(accessKey, secretKey, repositoryType, rootFolder);
                // usage is null, so BACKUP_SIZE is left as it is. updateFailure is false, so a
                // failed validation does not overwrite REPOSITORY_STATUS.
                response = editStorage(storageStatus, repositoryId, name, accessKey, secretKey, null, false);
			} else {
				response.put("status", false);
				response.put("message", isDuplicate);
			}
			JSONObject auditParams = new JSONObject();
			auditParams.put("Repository Type", RepositoryConstants.RepositoryTypes.getRepositoryType(repositoryType));
			// Repository Name is audited only on a rename, in the form old to new.
			if (!currentStorageDetails.getString("REPOSITORY_NAME").equals(name)) {
				auditParams.put("Repository Name", currentStorageDetails.getString("REPOSITORY_NAME") + " to " + name);
			}
			auditParams.put(auditKey, rootFolder);
			if (!response.getBoolean("status")) {
				auditParams.put("Reason", S3StorageConstants.getI18NString(response.optString("errorMessage",response.getString("message"))));
			}
			response.put("normalParams", auditParams);
		} catch (Exception ex) {
			logger.severe("Exception in S3StorageUtil.updateStorage : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}

	/**
	 * isNodeInUse with Modules.ALL decides between refusing with message 8 and deleting through
	 * the private overload. updateArchiveRepository runs in both cases. The audit reason falls
	 * back to message -1 when the response has no errorMessage.
	 */
	public static JSONObject deleteStorage(JSONObject params) {
		JSONObject response = new JSONObject();
		try {
			Long repositoryId = params.getLong("repositoryId");
			String rootFolder = params.get("rootfolder").toString();
			int repositoryType = params.getInt("repositoryType");
			String auditKey = (repositoryType == RepositoryConstants.RepositoryTypes.AWS_S3.repositoryType || repositoryType == RepositoryConstants.RepositoryTypes.WASABI.repositoryType) ? "Bucket Name" : "";
			RepositoryMapper repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repositoryId);
			if (repositoryMapper.isNodeInUse(RepositoryMapper.Modules.ALL)) {
				response.put("status", false);
				response.put("errorMessage", S3StorageConstants.getErrorMessage(8));
			} else {
				response = S3StorageUtil.deleteStorage(repositoryId);
			}
			BackupArchiveUtil.updateArchiveRepository(repositoryId);
			JSONObject auditParams = new JSONObject();
			auditParams.put("Repository Type", RepositoryConstants.RepositoryTypes.getRepositoryType(repositoryType));
			auditParams.put(auditKey, rootFolder);
			if (!response.getBoolean("status")) {
				auditParams.put("Reason",S3StorageConstants.getI18NString( response.optString("errorMessage",S3StorageConstants.getErrorMessage(-1))));
			}
			response.put("normalParams", auditParams);
		} catch (Exception ex) {
			logger.severe("Exception in S3StorageUtil.deleteStorage : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}
	
	/**
	 * Validates the stored keys again and records the outcome. On success the status becomes
	 * connected again; on failure, updateFailure true stores the mapped error text as
	 * REPOSITORY_STATUS. The keys are read with needPassword true, since without it the getString
	 * calls would throw.
	 */
	public static JSONObject refreshStorage(JSONObject params) {
		JSONObject response = new JSONObject();
		try {
			Long repositoryId = params.getLong("repositoryId");
			JSONObject storageDetails = getStorageDetails(repositoryId, true);
			int repositoryType = storageDetails.getInt("REPOSITORY_TYPE");
			String name = storageDetails.getString("REPOSITORY_NAME");
			String accessKey = storageDetails.getString("ACCESS_KEY");
			String secretKey = storageDetails.getString("SECRET_ACCESS_KEY");
			String rootFolder = storageDetails.getString("ROOT_FOLDER_NAME");
			JSONObject storageStatus = validateStorage(accessKey, secretKey, repositoryType, rootFolder);
			response = editStorage(storageStatus, repositoryId, name, accessKey, secretKey, null, true);
		} catch (Exception ex) {
			logger.severe("Exception in S3StorageUtil.refreshStorage : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}
	
	/**
	 * Passes the stored keys, type, root folder and region, together with pathSuffix, to the
	 * native directory delete. The private deleteStorage calls this from its background thread
	 * with an empty suffix.
	 */
	public static JSONObject deleteStorageData(Long repositoryId, String pathSuffix) {
        JSONObject response = new JSONObject();
        try {
            JSONObject storageDetails = getStorageDetails(repositoryId, true);
            int repositoryType = storageDetails.getInt("REPOSITORY_TYPE");
            String accessKey = storageDetails.getString("ACCESS_KEY");
            String secretKey = storageDetails.getString("SECRET_ACCESS_KEY");
            String rootFolder = storageDetails.getString("ROOT_FOLDER_NAME");
            String region = storageDetails.getString("REGION");
            response = StorageManagedNative.deleteS3Directory(accessKey, secretKey, repositoryType, rootFolder, region, pathSuffix);
        } catch (Exception ex) {
            logger.severe("Exception in S3StorageUtil.deleteStorageData : " + LogWriter.getStackTrace(ex));
        }
        return response;
    }

	/**
	 * Inserts rows only when validation returned errorCode 0. Otherwise it returns status false
	 * with the mapped message and the native errorMessage, if there is one.
	 */
	private static JSONObject createStorage(JSONObject storageStatus, String name, String accessKey, String secretKey, int repositoryType, String rootFolder, Long metaRepositoryId) {
		JSONObject response = new JSONObject();
		try {
			response.put("status", false);
			int errorCode = storageStatus.getInt("errorCode");
			if (errorCode == 0) {
				DataObject storageDObj = new WritableDataObject();
				Row storageRow = new Row("RMPStorageRepository");
				// generateValues fills the generated REPOSITORY_ID before the insert, so the same
				// id can key the RMPS3Compatible row and be returned in the response.
				DataAccess.generateValues(storageRow);
				Long repositoryId = (Long) storageRow.get("REPOSITORY_ID");
				storageRow.set("REPOSITORY_NAME", name);
				storageRow.set("REPOSITORY_TYPE", repositoryType);
				storageRow.set("REPOSITORY_PATH", "");
				storageRow.set("REPOSITORY_STATUS", "rmp.admin.repo.connected");
				storageRow.set("REPOSITORY_TYPE", repositoryType);
				storageRow.set("IS_ES_STORAGE", false);
				storageRow.set("BACKUP_SIZE", 0);
				storageDObj.addRow(storageRow);
				// The parent row is added first, and the RMPS3Compatible row that reuses its id
				// follows in a separate add call.
				CommonUtil.getPersistence().add(storageDObj);
				Row row = new Row("RMPS3Compatible");
				row.set("REPOSITORY_ID", repositoryId);
				row.set("META_REPOSITORY_ID", metaRepositoryId);
				row.set("ACCESS_KEY", accessKey);
				row.set("SECRET_ACCESS_KEY", secretKey);
				row.set("ROOT_FOLDER_NAME", rootFolder);
				// The region comes from the validation result, with a default when the native call
				// reports none.
				row.set("REGION", storageStatus.optString("region", ""));
				DataObject dObj = new WritableDataObject();
				dObj.addRow(row);
				CommonUtil.getPersistence().add(dObj);
				response.put("status", true);
				response.put("repositoryId", repositoryId);
				response.put("metaRepositoryId", metaRepositoryId);
				// xmlAttributes carries the keys encrypted through the native layer, while the
				// database row above stores them as received.
				JSONObject xmlAttributes = new JSONObject();
				xmlAttributes.put("ID", repositoryId);
				xmlAttributes.put("META_ID", metaRepositoryId);
				xmlAttributes.put("TYPE", repositoryType);
				xmlAttributes.put("ACCESS_KEY", StorageManagedNative.encryptString(accessKey));
                xmlAttributes.put("SECRET_ACCESS_KEY", StorageManagedNative.encryptString(secretKey));
				xmlAttributes.put("ROOT_FOLDER", rootFolder);
				xmlAttributes.put("REGION", storageStatus.optString("region", ""));
				xmlAttributes.put("ACTIVE", true);
				response.put("xmlAttributes", xmlAttributes);
			} else {
				response.put("status", false);
				response.put("message", S3StorageConstants.getErrorMessage(errorCode));
				response.put("errorMessage", storageStatus.optString("errorMessage", null));
			}
		} catch (Exception ex) {
			logger.severe("Exception in S3StorageUtil.createStorage : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}
	
	/**
	 * On errorCode 0 it updates the name, the status and, when usage is given, BACKUP_SIZE, then
	 * the keys in RMPS3Compatible. That second update joins RMPStorageRepository so the same id
	 * criteria applies. On failure the rows change only when updateFailure is set, and then
	 * REPOSITORY_STATUS becomes the mapped error message.
	 */
	private static JSONObject editStorage(JSONObject storageStatus, Long repositoryId, String name, String accessKey, String secretKey, Long usage, boolean updateFailure) {
		JSONObject response = new JSONObject();
		try {
			response.put("status", false);
			int errorCode = storageStatus.getInt("errorCode");
			UpdateQuery query = new UpdateQueryImpl("RMPStorageRepository");
			Criteria crit = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL);
			query.setCriteria(crit);
			if (errorCode == 0) {
				query.setUpdateColumn("REPOSITORY_NAME", name);
				query.setUpdateColumn("REPOSITORY_STATUS", "rmp.admin.repo.connected");
				if (usage != null) {
				    query.setUpdateColumn("BACKUP_SIZE", usage);
				}
				CommonUtil.getPersistence().update(query);
				query = new UpdateQueryImpl("RMPS3Compatible");
				Join join = new Join("RMPS3Compatible", "RMPStorageRepository", new String[] { "REPOSITORY_ID" }, new String[] { "REPOSITORY_ID" }, 2);
				query.addJoin(join);
				query.setCriteria(crit);
				query.setUpdateColumn("ACCESS_KEY", accessKey);
				query.setUpdateColumn("SECRET_ACCESS_KEY", secretKey);
				CommonUtil.getPersistence().update(query);
				response.put("status", true);
				JSONObject xmlAttributes = new JSONObject();
				xmlAttributes.put("ID", repositoryId);
				xmlAttributes.put("ACCESS_KEY", StorageManagedNative.encryptString(accessKey));
                xmlAttributes.put("SECRET_ACCESS_KEY", StorageManagedNative.encryptString(secretKey));
				response.put("xmlAttributes", xmlAttributes);
			} else {
				if (updateFailure) {
					query = new UpdateQueryImpl("RMPStorageRepository");
					query.setCriteria(crit);
					query.setUpdateColumn("REPOSITORY_STATUS", S3StorageConstants.getErrorMessage(errorCode));
					CommonUtil.getPersistence().update(query);
				}
				response.put("status", false);
				response.put("message", S3StorageConstants.getErrorMessage(errorCode));
				response.put("errorMessage", storageStatus.optString("errorMessage", null));
			}
		} catch (Exception ex) {
			logger.severe("Exception in S3StorageUtil.editStorage : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}

	/**
	 * Moves index allocation back to the local node, starts background cleanup, then marks the
	 * repository deleted. response is replaced by the routing result, so keys from that result are
	 * returned along with status true.
	 */
	private static JSONObject deleteStorage(Long repositoryId) {
		JSONObject response = new JSONObject();
		try {
			response.put("status", false);
			JSONObject settingsJson = new JSONObject();
			settingsJson.put(UpdateDynamicSettings.indexRoutingAllocationInclude, ESConstants.LOCALHOST_NODE_NAME);
			response = ESClusterUtil.updateRoutingAllocation(repositoryId, settingsJson, "DELETENOW");
			JSONArray indexes = response.getJSONArray("indexes");
			// Indexes and stored data are removed in the background
			new Thread() {
				@Override
				public void run() {
					if (indexes != null) {
						for (int i = 0; i < indexes.length(); i++) {
							try {
								ESIndexer.deleteIndexWithRetry(indexes.getString(i));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					// Runs after all index deletions in this thread. It reads the keys via
					// getStorageDetails, which ignores IS_DELETED, so the flag set below does not
					// stop it.
					S3StorageUtil.deleteStorageData(repositoryId, "");
				}
			}.start();
			// The deleted flag is written without waiting for the thread, so callers see the
			// repository as removed while cleanup may still be running.
			UpdateQuery query = new UpdateQueryImpl("RMPStorageRepository");
			Criteria crit = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL);
			query.setCriteria(crit);
			query.setUpdateColumn("IS_DELETED", true);
			CommonUtil.getPersistence().update(query);
			response.put("status", true);
		} catch (Exception ex) {
			logger.severe("Exception in S3StorageUtil.deleteStorage : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}
	
	/**
	 * Checks that the stored keys still validate, without writing anything. On failure the message
	 * prefers the native errorMessage over the mapped code text, unlike createStorage and
	 * editStorage, which return both.
	 */
	public static JSONObject connectToStorage(Long repositoryId) {
		JSONObject response = new JSONObject();
		try {
			response.put("status", false);
			JSONObject storageDetails = getStorageDetails(repositoryId, true);
			int repositoryType = storageDetails.getInt("REPOSITORY_TYPE");
			String accessKey = storageDetails.getString("ACCESS_KEY");
			String secretKey = storageDetails.getString("SECRET_ACCESS_KEY");
			String rootFolder = storageDetails.getString("ROOT_FOLDER_NAME");
			JSONObject storageStatus = validateStorage(accessKey, secretKey, repositoryType, rootFolder);
			int errorCode = storageStatus.getInt("errorCode");
			if (errorCode == 0) {
				response.put("status", true);
			} else {
				response.put("status", false);
				response.put("message", storageStatus.optString("errorMessage", S3StorageConstants.getErrorMessage(errorCode)));
			}
		} catch (Exception ex) {
			logger.severe("Exception in S3StorageUtil.connectToStorage : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}
}
