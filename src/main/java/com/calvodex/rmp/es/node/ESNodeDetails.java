package com.calvodex.rmp.es.node;

import com.calvodex.rmp.respository.RepositoryUtil;

import org.json.JSONObject;

/**
 * Details of the repositories the Elasticsearch nodes serve.
 */
public class ESNodeDetails
{
	/**
	 * Every column of the repository's row (REPOSITORY_NAME, ...); empty when there is none.
	 */
	public static JSONObject getRepositoryDetails(Long repositoryId)
	{
		// Passes straight through to RepositoryUtil; this class adds no lookup of its own.
		return RepositoryUtil.getRepositoryDetails(repositoryId);
	}
}
