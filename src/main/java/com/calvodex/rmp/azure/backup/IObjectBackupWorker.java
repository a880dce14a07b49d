package com.calvodex.rmp.azure.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.rmp.azure.AttributeManager;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.aznative.RESTAPIHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.msteamsframework.util.TeamsDataUtil;
import com.calvodex.rmp.tenants.TenantConfigUtil;
import com.microsoft.graph.models.Entity;
import com.microsoft.graph.serviceclient.GraphServiceClient;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backup of one object type of a tenant, run by BackupWorker on its own thread. A type with a
 * backup entity is read as a Graph delta: the saved delta link (incremental backups) gives only
 * the changes, and the new delta link is staged with the backup. A type without one is listed in
 * full on every run and its unseen objects are later marked deleted.
 */
public abstract class IObjectBackupWorker {

	private static final String DELTA_LINKS_TABLE = "AzureDeltaLinks";

	protected final BackupWorker backupWorker;
	protected final long tenantId;
	protected final AzureConstants.BackupEntity backupEntity;
	protected final AzureConstants.AzureObjectType azureObjectType;
	protected final GraphServiceClient graphServiceClient;

	/** A type read as a delta; the object type has the entity's name. */
	protected IObjectBackupWorker(BackupWorker backupWorker, AzureConstants.BackupEntity backupEntity, AzureConstants.AzureOperationType azureOperationType) {
		// valueOf throws IllegalArgumentException if no AzureObjectType has the entity's name.
		this(backupWorker, backupEntity, AzureConstants.AzureObjectType.valueOf(backupEntity.name()), azureOperationType);
	}

	/** A type listed in full on every run. */
	protected IObjectBackupWorker(BackupWorker backupWorker, AzureConstants.AzureObjectType azureObjectType, AzureConstants.AzureOperationType azureOperationType) {
		// A null entity is what marks a type as a full listing throughout this class.
		this(backupWorker, null, azureObjectType, azureOperationType);
	}

	protected IObjectBackupWorker(BackupWorker backupWorker, AzureConstants.BackupEntity backupEntity, AzureConstants.AzureObjectType azureObjectType, AzureConstants.AzureOperationType azureOperationType) {
		this.backupWorker = backupWorker;
		this.tenantId = backupWorker.getTenantId();
		this.backupEntity = backupEntity;
		this.azureObjectType = azureObjectType;
		this.graphServiceClient = backupWorker.getGraphServiceClient();
	}

	public abstract void doWork() throws Exception;

	/**
	 * The delta link saved by the last backup of the entity, for incremental backups only; null
	 * when there is none, so a full delta is read.
	 */
	protected String getDeltaLink() throws Exception {
		// Full backups ignore the saved link, so the delta starts over and returns every object.
		if (backupEntity == null || backupWorker.isFullBackup()) {
			return null;
		}
		Criteria criteria = new Criteria(Column.getColumn(DELTA_LINKS_TABLE, "TENANT_ID"), tenantId, 0);
		// The entity is matched by ordinal, so reordering BackupEntity would point saved links at
		// other entities.
		criteria = criteria.and(new Criteria(Column.getColumn(DELTA_LINKS_TABLE, "BACKUP_ENTITY"), backupEntity.ordinal(), 0));
		DataObject dataObject = CommonUtil.getPersistence().get(DELTA_LINKS_TABLE, criteria);
		if (dataObject.isEmpty()) {
			return null;
		}
		// Only the first matching row is used.
		Object deltaLink = dataObject.getFirstRow(DELTA_LINKS_TABLE).get("DELTA_LINK");
		return deltaLink == null ? null : deltaLink.toString();
	}

	/** Stages the new delta link; it is saved when the backup's data is stored. */
	protected void updateDeltaLink(String deltaLink) throws Exception {
		// A null link, from a listing whose last page had none, leaves the staged link unchanged.
		if (backupEntity != null && deltaLink != null) {
			backupWorker.updateDeltaLinkCache(backupEntity, tenantId, deltaLink);
		}
	}

	/** A page of objects read with the Graph SDK, handed to the backup as their Graph JSON. */
	protected void processObjectsBackupData(List<? extends Entity> objects) throws Exception {
		JSONArray objectsJson = new JSONArray();
		for (Entity object : objects) {
			objectsJson.put(TeamsDataUtil.serializeResponseAndGetJSON(object));
		}
		// The third argument is true for full-listing types, whose unseen objects are later marked
		// deleted.
		backupWorker.processObjectsBackupData(objectsJson, azureObjectType, backupEntity == null, false);
	}

	/** The Graph v1.0 URL of the path ("users", "policies/claimsMappingPolicies", ...) in the tenant's cloud. */
	protected String getGraphURL(String path) {
		return Environment.getEnvironmentName(TenantConfigUtil.getAzureRegion(tenantId).getEnvironmentName()).msGraph() + "v1.0/" + path;
	}

	/** The type's collection at the path, with the type's backed-up properties selected. */
	protected String getSelectURL(String path) throws Exception {
		// The attribute list is URL-encoded as the $select value. The path must carry no query of
		// its own, since "?" is appended.
		return getGraphURL(path) + "?$select=" + URLEncoder.encode(AttributeManager.getRequestAttributesString(azureObjectType), "UTF-8");
	}

	/**
	 * Reads every page from the URL (following @odata.nextLink) and backs up each page's objects.
	 * A failing page is retried while BackupWorker.checkInnerRetry allows. Returns the
	 * @odata.deltaLink of the last page of a delta, else null.
	 */
	protected String backupPages(String requestURL) throws Exception {
		String nextURL = requestURL;
		String deltaLink = null;
		// The count spans the whole listing, not one page, so failures on different pages add up
		// against the same limit.
		int innerRetryCount = 0;
		while (nextURL != null) {
			// Checked before each page, so a stopped backup ends between pages.
			backupWorker.checkForTermination();
			try {
				JSONObject page = RESTAPIHandler.invokeRESTCall(tenantId, nextURL);
				JSONArray objects = page.optJSONArray("value");
				if (objects != null) {
					processPage(objects);
				}
				// Read on every page. Only the last page of a delta carries it, so the value left
				// at the end is the one returned.
				deltaLink = page.optString("@odata.deltaLink", null);
				nextURL = page.optString("@odata.nextLink", null);
			} catch (Exception e) {
				// nextURL is unchanged here, so a retry requests the same page again.
				LogWriter.azure.info("Exception in " + getClass().getSimpleName() + ", Retry Count = " + innerRetryCount + ", Description = " + e.getMessage());
				if (!backupWorker.checkInnerRetry(innerRetryCount++)) {
					throw e;
				}
			}
		}
		return deltaLink;
	}

	/** Backs up one page of objects as Graph returned them. */
	protected void processPage(JSONArray objects) throws Exception {
		backupWorker.processObjectsBackupData(objects, azureObjectType, backupEntity == null, false);
	}

	/**
	 * The common run of a REST-read type: a delta type reads from its saved delta link or starts a
	 * delta at path + "/delta", a full-listing type lists path; failures are logged and thrown to
	 * BackupWorker.
	 */
	protected void backupObjects(String path) throws Exception {
		try {
			if (backupEntity != null) {
				String deltaLink = getDeltaLink();
				// A saved delta link already holds its own query, so getSelectURL is only used
				// when a new delta is started.
				String newDeltaLink = backupPages(deltaLink != null ? deltaLink : getSelectURL(path + "/delta"));
				// Staged only after every page succeeded. An exception skips this, and the next
				// run reuses the old link.
				updateDeltaLink(newDeltaLink);
			} else {
				backupPages(getSelectURL(path));
			}
		} catch (Exception e) {
			LogWriter.azure.severe(LogWriter.getStackTrace(e));
			LogWriter.azure.severe("Exception in " + getClass().getSimpleName() + ", Description = " + (e.getCause() != null ? e.getCause().getMessage() : e.toString()));
			throw e;
		}
	}
}
