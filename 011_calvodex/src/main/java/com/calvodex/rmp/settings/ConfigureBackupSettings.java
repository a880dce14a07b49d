package com.calvodex.rmp.settings;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;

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
		JSONObject node = ESClusterDetails.getESRepositories(true, false).optJSONObject(String.valueOf(repositoryId));
		if (node == null) {
			LogWriter.general.severe("ConfigureBackupSettings.updateRoutingAllocationTemplate : no node for repository " + repositoryId);
			return false;
		}
		JSONObject template = new JSONObject();
		template.put("index_patterns", new JSONArray().put("*_" + domainId + "_*"));
		template.put("order", 1);
		template.put("settings", new JSONObject().put(UpdateDynamicSettings.indexRoutingAllocationInclude, node.getString("NODE_NAME")));
		Request put = new Request("PUT", "/_template/domain_" + domainId);
		put.setEntity(new NStringEntity(template.toString(), ContentType.APPLICATION_JSON));
		JSONObject result = new JSONObject(EntityUtils.toString(ESHandler.getLowLevelRestClient().performRequest(put).getEntity()));
		return result.optBoolean("acknowledged");
	}
}
