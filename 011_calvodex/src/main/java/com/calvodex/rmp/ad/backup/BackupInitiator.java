package com.calvodex.rmp.ad.backup;

import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.respository.RepositoryUtil;

import org.json.JSONObject;

/**
 * Starts Active Directory backups and finds where they go.
 */
public class BackupInitiator {

	/**
	 * The repository's row (RMPStorageRepository) with the columns of the Elasticsearch node that
	 * keeps it (e.g. NODE_NAME, HOST_NAME) when there is one.
	 */
	public static JSONObject getRepoDetails(Long repositoryId) {
		JSONObject details = RepositoryUtil.getRepositoryDetails(repositoryId);
		JSONObject node = ESClusterDetails.getESRepositories(true, false).optJSONObject(String.valueOf(repositoryId));
		if (node != null) {
			for (String key : node.keySet()) {
				details.put(key, node.get(key));
			}
		}
		return details;
	}
}
