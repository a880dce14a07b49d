package com.calvodex.rmp.virtual.flowhandler.vm;

import com.calvodex.rmp.respository.RepositoryUtil;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Helpers of the revert flows.
 */
public class RevertUtil {

	/**
	 * Every non-null column of the repository's row (RMPStorageRepository), e.g. REPOSITORY_TYPE,
	 * REPOSITORY_PATH and, for a shared folder, USERNAME and PASSWORD; empty when there is none.
	 */
	public static Hashtable getRepositoryDetails(Long repositoryId) {
		Hashtable<String, Object> details = new Hashtable<String, Object>();
		JSONObject repository = RepositoryUtil.getRepositoryDetails(repositoryId);
		// JSONObject holds no null values, so the Hashtable, which rejects nulls, can be filled
		// without a check. The result is a separate table from the JSONObject.
		for (String column : repository.keySet()) {
			details.put(column, repository.get(column));
		}
		return details;
	}
}
