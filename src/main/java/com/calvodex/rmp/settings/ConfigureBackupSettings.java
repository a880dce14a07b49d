package com.calvodex.rmp.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.util.RMPDomainHandler;

import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backup settings of the domains.
 */
public class ConfigureBackupSettings {

	/**
	 * Sets the index template of the domain (indices named "prefix_domainId_backupId") so that
	 * its new indices are allocated to the node of the backup repository.
	 */
	public static boolean updateRoutingAllocationTemplate(Long domainId, long repositoryId) throws Exception {
		// Repositories are keyed by their id as a string. A repository with no node leaves the
		// template unchanged.
		JSONObject node = ESClusterDetails.getESRepositories(true, false).optJSONObject(String.valueOf(repositoryId));
		if (node == null) {
			LogWriter.general.severe("ConfigureBackupSettings.updateRoutingAllocationTemplate : no node for repository " + repositoryId);
			return false;
		}
		JSONObject template = new JSONObject();
		// Matches any index name with the domain id between underscores. For domain 5, "x_5_12"
		// matches and "x_15_12" does not.
		template.put("index_patterns", new JSONArray().put("*_" + domainId + "_*"));
		// When templates overlap, the one with the higher order wins.
		template.put("order", 1);
		template.put("settings", new JSONObject().put(UpdateDynamicSettings.indexRoutingAllocationInclude, node.getString("NODE_NAME")));
		// One template per domain: a PUT replaces the earlier one. Templates only apply to indices
		// created afterwards, so existing indices keep their allocation.
		Request put = new Request("PUT", "/_template/domain_" + domainId);
		put.setEntity(new NStringEntity(template.toString(), ContentType.APPLICATION_JSON));
		JSONObject result = new JSONObject(EntityUtils.toString(ESHandler.getLowLevelRestClient().performRequest(put).getEntity()));
		// A response without "acknowledged" counts as failure.
		return result.optBoolean("acknowledged");
	}
	/** Adds the domain's initial backup settings (see RMPDomainHandler.addDefaultBackupSettings) unless it has settings. */
	public static void saveDefaultSchedule(Long domainId) throws Exception {
		if (!BackupSettings.isBackupConfigured(domainId)) {
			RMPDomainHandler.addDefaultBackupSettings(domainId);
		}
	}

	/**
	 * Saves the backup schedule of the request's domain (d): schedule (BACKUP_FREQUENCY), times
	 * (TIMES) and weeklyMask (WEEKLY_MASK), for those the request has. A domain without settings gets
	 * its initial settings first when createIfAbsent, else nothing is saved.
	 */
	public static boolean saveSchedule(JSONObject reqData, String loginName, boolean createIfAbsent) throws Exception {
		// "d" is required; without it getLong throws.
		Long domainId = reqData.getLong("d");
		if (!BackupSettings.isBackupConfigured(domainId)) {
			if (!createIfAbsent) {
				LogWriter.general.info("ConfigureBackupSettings.saveSchedule : no backup settings for domain " + domainId);
				return false;
			}
			RMPDomainHandler.addDefaultBackupSettings(domainId);
		}
		DataObject dataObject = CommonUtil.getPersistence().get("RMPBackupSettings", new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
		// The row is read after the defaults may have been added, so it exists at this point.
		Row row = dataObject.getFirstRow("RMPBackupSettings");
		// Only keys present in the request change; all other columns keep their stored values.
		if (reqData.has("schedule")) {
			row.set("BACKUP_FREQUENCY", reqData.getInt("schedule"));
		}
		if (reqData.has("times")) {
			// Stored as text. An array is kept as its JSON text, for example [1,2] becomes
			// "[1,2]".
			row.set("TIMES", String.valueOf(reqData.get("times")));
		}
		if (reqData.has("weeklyMask")) {
			row.set("WEEKLY_MASK", reqData.get("weeklyMask"));
		}
		dataObject.updateRow(row);
		CommonUtil.getPersistence().update(dataObject);
		LogWriter.general.info("Backup schedule of domain " + domainId + " saved" + (loginName != null ? " by " + loginName : ""));
		return true;
	}
}
